package com.evlazo.android.activity.nativeviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlazo.android.R;
import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenTestActivity;
import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.SettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingActivityTest {

    @Test
    public void showsAndSavesTheSettingForTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        DebugSettingActivity activity = Robolectric.buildActivity(DebugSettingActivity.class).setup().get();
        Setting setting = new SettingService(app).getSetting();
        assertEquals(setting.getPortalClientUrl(), ((TextView) activity.findViewById(R.id.debug_portal_client_url)).getText().toString());
        assertEquals(setting.getRenderingMethod(), ((Spinner) activity.findViewById(R.id.debug_rendering_method)).getSelectedItem());

        ((EditText) activity.findViewById(R.id.debug_portal_client_url)).setText("http://127.0.0.1:9/portal");
        ((EditText) activity.findViewById(R.id.debug_portal_client_sub_page)).setText("/tv");
        ((EditText) activity.findViewById(R.id.debug_redirect_router_url)).setText("http://127.0.0.1:9/router");
        ((Spinner) activity.findViewById(R.id.debug_rendering_method)).setSelection(RenderingMethod.HYBRID_FULL_TEST.ordinal());
        ((EditText) activity.findViewById(R.id.debug_video_decoder)).setText("2");
        ((EditText) activity.findViewById(R.id.debug_audio_decoder)).setText("3");
        ((CheckBox) activity.findViewById(R.id.debug_streaming_info)).setChecked(!setting.isShowMediaPlayerStreamingInfo());
        activity.findViewById(R.id.debug_save).performClick();
        assertTrue(activity.isFinishing());

        Setting saved = new SettingService(app).getSetting();
        assertEquals("http://127.0.0.1:9/portal", saved.getPortalClientUrl());
        assertEquals("/tv", saved.getPortalClientSubPage());
        assertEquals("http://127.0.0.1:9/router", saved.getRedirectRouterUrl());
        assertEquals(RenderingMethod.HYBRID_FULL_TEST, saved.getRenderingMethod());
        assertEquals(2, saved.getFoMediaPlayerVideoDecoder());
        assertEquals(3, saved.getFoMediaPlayerAudioDecoder());
        assertEquals(!setting.isShowMediaPlayerStreamingInfo(), saved.isShowMediaPlayerStreamingInfo());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(MainHybridMultiscreenTestActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}
