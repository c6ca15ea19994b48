/*
 * Lets a user view and edit the stored Setting. onCreate binds the views, fills the rendering
 * spinner with every RenderingMethod, loads the Setting once through SettingService and shows its
 * values. The save button calls saveSetting, which writes the view values back into that same
 * Setting object, persists it, shows a toast and closes the screen.
 */
package com.evlazo.android.activity.nativeviews;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evlazo.android.R;
import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.SettingService;

/**
 * Shows the Setting's portal, routing, rendering and player fields and saves the changes.
 */
public class DebugSettingActivity extends AppCompatActivity {
    private static final String TAG = DebugSettingActivity.class.getSimpleName();

    private SettingService mSettingService;
    /**
     * Loaded once in onCreate and changed in place by saveSetting, so fields this screen does not
     * show keep their loaded values when saved.
     */
    private Setting mSetting;
    private EditText mPortalClientUrlEditText;
    private EditText mPortalClientSubPageEditText;
    private EditText mRedirectRouterUrlEditText;
    private Spinner mRenderingMethodSpinner;
    private EditText mVideoDecoderEditText;
    private EditText mAudioDecoderEditText;
    private CheckBox mStreamingInfoCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_setting);
        mPortalClientUrlEditText = (EditText) findViewById(R.id.debug_portal_client_url);
        mPortalClientSubPageEditText = (EditText) findViewById(R.id.debug_portal_client_sub_page);
        mRedirectRouterUrlEditText = (EditText) findViewById(R.id.debug_redirect_router_url);
        mRenderingMethodSpinner = (Spinner) findViewById(R.id.debug_rendering_method);
        mVideoDecoderEditText = (EditText) findViewById(R.id.debug_video_decoder);
        mAudioDecoderEditText = (EditText) findViewById(R.id.debug_audio_decoder);
        mStreamingInfoCheckBox = (CheckBox) findViewById(R.id.debug_streaming_info);
        mRenderingMethodSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, RenderingMethod.values()));

        mSettingService = new SettingService(this);
        mSetting = mSettingService.getSetting();
        mPortalClientUrlEditText.setText(mSetting.getPortalClientUrl());
        mPortalClientSubPageEditText.setText(mSetting.getPortalClientSubPage());
        mRedirectRouterUrlEditText.setText(mSetting.getRedirectRouterUrl());
        // With no rendering method stored, the spinner stays on its first entry, and a save then
        // stores the first constant.
        if (mSetting.getRenderingMethod() != null) {
            mRenderingMethodSpinner.setSelection(mSetting.getRenderingMethod().ordinal());
        }
        // The decoder ints are shown as text here and parsed back by readNumber on save.
        mVideoDecoderEditText.setText(String.valueOf(mSetting.getFoMediaPlayerVideoDecoder()));
        mAudioDecoderEditText.setText(String.valueOf(mSetting.getFoMediaPlayerAudioDecoder()));
        mStreamingInfoCheckBox.setChecked(mSetting.isShowMediaPlayerStreamingInfo());

        findViewById(R.id.debug_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting();
            }
        });
    }

    private void saveSetting() {
        mSetting.setPortalClientUrl(mPortalClientUrlEditText.getText().toString().trim());
        mSetting.setPortalClientSubPage(mPortalClientSubPageEditText.getText().toString().trim());
        mSetting.setRedirectRouterUrl(mRedirectRouterUrlEditText.getText().toString().trim());
        mSetting.setRenderingMethod((RenderingMethod) mRenderingMethodSpinner.getSelectedItem());
        // A blank field keeps the loaded value; text that is not an integer, such as "12a", makes
        // Integer.parseInt throw NumberFormatException before anything is saved.
        mSetting.setFoMediaPlayerVideoDecoder(readNumber(mVideoDecoderEditText, mSetting.getFoMediaPlayerVideoDecoder()));
        mSetting.setFoMediaPlayerAudioDecoder(readNumber(mAudioDecoderEditText, mSetting.getFoMediaPlayerAudioDecoder()));
        mSetting.setShowMediaPlayerStreamingInfo(mStreamingInfoCheckBox.isChecked());
        // The Setting is persisted before the toast and finish, so the screen closes only after
        // updateSetting returns.
        mSettingService.updateSetting(mSetting);
        Toast.makeText(this, R.string.debug_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Returns the trimmed field as an int, or current when the field is blank; for example "  7 "
     * gives 7 and "   " gives current.
     */
    private int readNumber(EditText editText, int current) {
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? current : Integer.parseInt(text);
    }
}
