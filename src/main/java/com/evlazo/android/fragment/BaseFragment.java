package com.evlazo.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlazo.android.R;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Sets the app's font on every text view in the view tree.
     */
    protected void overrideFonts(Context context, View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                overrideFonts(context, viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.create(context.getString(R.string.app_font_family), Typeface.NORMAL));
        }
    }
}
