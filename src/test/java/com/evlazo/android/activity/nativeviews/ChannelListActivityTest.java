/*
 * Robolectric tests drive ChannelListActivity against a PortalStub that is started anew for each
 * test. Each test saves an active user through UserService and launches the screen through start.
 * It then polls with TestSupport.idleUntil until the channel list fills or the error message
 * shows. mScreens collects every launched controller so that tearDown can close them before the
 * portal stops. The tests cover a fresh channel load on every launch, playback of a tapped channel
 * in the embedded media player fragment, and the login and load error messages.
 */
package com.evlazo.android.activity.nativeviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlazo.android.R;
import com.evlazo.android.TestSupport;
import com.evlazo.android.fokusonlibrary.api.EpgController;
import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.UserService;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.portalstub.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest {
    private Application mApp;
    private PortalStub mPortal;
    /**
     * Holds each controller built by start, in launch order, so that tearDown can close all of
     * them. One test launches three screens in a row.
     */
    private final List<ActivityController<ChannelListActivity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPortal = TestSupport.startPortal(mApp);
        // A sticky ACTION_BATTERY_CHANGED intent is posted so that any receiver registered for
        // that action during startup gets a current intent at once.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        // The screens are closed before the portal stops, so their teardown still runs while the
        // stub is up.
        mScreens.forEach(ActivityController::close);
        mPortal.stop();
    }

    /**
     * Saves a user named demo with the given password as the active user, then builds the activity
     * with KEY_VALIDATE_LOGIN set to validateLogin. setup() runs the lifecycle through resume, and
     * the new controller's activity is returned.
     */
    private ChannelListActivity start(String password, boolean validateLogin) {
        User user = new User();
        user.setUsername("demo");
        user.setPassword(password);
        new UserService(mApp).saveActiveUser(user);
        Intent intent = new Intent(mApp, ChannelListActivity.class).putExtra(ChannelListActivity.KEY_VALIDATE_LOGIN, validateLogin);
        mScreens.add(Robolectric.buildActivity(ChannelListActivity.class, intent).setup());
        return mScreens.get(mScreens.size() - 1).get();
    }

    @Test
    public void logsInAgainListsChannelsAndPlaysTheTappedOneWithItsStreamingInfo() throws Exception {
        // Streaming info is switched on before the launch, and the final toast check runs under
        // this setting.
        SettingService settingService = new SettingService(mApp);
        Setting setting = settingService.getSetting();
        setting.setShowMediaPlayerStreamingInfo(true);
        settingService.updateSetting(setting);
        ChannelListActivity activity = start("demo123", true);
        final ListView list = (ListView) activity.findViewById(R.id.channel_list);
        TestSupport.idleUntil(() -> list.getCount() > 0, 20000);
        Channel channel = EpgController.getInstance(activity).getChannels().get(1);
        // Row 1 of the list must be the channel_list_item text built from the channel that
        // EpgController holds at index 1, so rows follow the controller's channel order.
        assertEquals(activity.getString(R.string.channel_list_item, channel.getNumber(), channel.getName()), list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER") != null, 20000);
        FoMediaPlayerFragment player = (FoMediaPlayerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER");
        // The player fragment's view must sit directly inside the list screen's player container.
        assertTrue(activity.findViewById(R.id.channel_list_player_container) == player.getView().getParent());
        // A surface is created for the player's SurfaceView through TestSupport before the test
        // waits for isPlaying.
        TestSupport.createSurface((SurfaceView) player.getView().findViewById(R.id.svMain));
        TestSupport.idleUntil(player::isPlaying, 20000);
        boolean played = false;
        // The check passes if any log line under the FoMediaPlayerFragment tag ends with the play
        // message for this channel's stream URL and a non-null SDK player.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FoMediaPlayerFragment")) {
            played |= item.msg.endsWith("Play: " + channel.getStreamUrl() + ", m_sdkPlayer != null: true");
        }
        assertTrue(played);
        assertTrue(ShadowToast.showedToast("DRM enabled: false"));
    }

    @Test
    public void eachOpeningAndLoginLoadsTheChannelsAfresh() throws Exception {
        final ListView first = (ListView) start("demo123", false).findViewById(R.id.channel_list);
        TestSupport.idleUntil(() -> first.getCount() > 0, 20000);
        int count = first.getCount();
        // The loop runs once without login validation and once with it, so both launch paths must
        // reload. Each round first adds a channel to the portal.
        for (boolean validateLogin : new boolean[]{false, true}) {
            count++;
            // The new channel's number is the expected row count. With 3 channels at first, round
            // one posts id 104 and number 4 and expects 4 rows, and round two posts id 105 and
            // number 5 and expects 5.
            mPortal.admin("POST", "channels", "{'id':" + (100 + count) + ",'number':" + count + ",'name':'New " + count + "','streamUrl':'/n'}");
            final ListView list = (ListView) start("demo123", validateLogin).findViewById(R.id.channel_list);
            TestSupport.idleUntil(() -> list.getCount() > 0, 20000);
            assertEquals(count, list.getCount());
        }
    }

    @Test
    public void failedLoginOrLoadShowsItsError() throws Exception {
        // A wrong password with validation on must show the login error carrying
        // AUTH_FAILURE_ERROR and leave the list empty.
        ChannelListActivity activity = start("wrong", true);
        final TextView message = (TextView) activity.findViewById(R.id.channel_list_message);
        TestSupport.idleUntil(() -> message.getVisibility() == View.VISIBLE, 20000);
        assertEquals(activity.getString(R.string.channel_list_login_error, "AUTH_FAILURE_ERROR"), message.getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.channel_list)).getCount());

        // With the portal stopped and validation off, the channel load itself fails, and the load
        // error shows NETWORK_ERROR.
        mPortal.stop();
        activity = start("demo123", false);
        final TextView loadMessage = (TextView) activity.findViewById(R.id.channel_list_message);
        TestSupport.idleUntil(() -> loadMessage.getVisibility() == View.VISIBLE, 20000);
        assertEquals(activity.getString(R.string.channel_list_load_error, "NETWORK_ERROR"), loadMessage.getText().toString());
    }
}
