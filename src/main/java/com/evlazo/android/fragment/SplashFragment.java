/*
 * Shows the splash layout and, when asked, swaps its image for a drawable given at creation. The
 * drawable id is kept in the fragment arguments, so it survives recreation.
 */
package com.evlazo.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlazo.android.R;

/**
 * The splash screen shown while the app starts.
 */
public class SplashFragment extends BaseFragment {
    private static final String TAG = SplashFragment.class.getSimpleName();
    private static final String KEY_IMAGE_RESOURCE = "KEY_IMAGE_RESOURCE";

    /**
     * @param imageResource the drawable shown, -1 for the app's own splash image.
     */
    public static SplashFragment newInstance(int imageResource) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE_RESOURCE, imageResource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        int imageResource = getArguments().getInt(KEY_IMAGE_RESOURCE);
        // -1 keeps the image set in fragment_splash; any other value is passed to setImageResource
        // as a drawable id.
        if (imageResource != -1) {
            ((ImageView) view.findViewById(R.id.splash_image)).setImageResource(imageResource);
        }
        return view;
    }
}
