/*
 * Exercises EpgController after a demo login. It covers channel loading with and without force,
 * now/next programs, removal of ended programs, cache invalidation, parental locks kept across
 * reloads, and the error reported when there is no active user. An anonymous listener records each
 * callback as text, so the order and count of callbacks are checked through one list. The stub is
 * stopped in finally.
 */
package com.evlazo.android.fokusonlibrary.api;

import static com.evlazo.android.fokusonlibrary.api.ApplicationControllerTest.channel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.evlazo.android.TestSupport;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.model.Channel;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.portalstub.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlazo.android.fokusonlibrary.api")
public class EpgControllerTest {

    @Test
    public void channelsProgramCacheAndLocks() throws Exception {
        // Robolectric's clock starts at wall time, so the comparisons with program times below use
        // the real current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        PortalStub portal = ApplicationControllerTest.loginDemo(app);
        try {
            final EpgController epg = EpgController.getInstance(app);
            final List<String> heard = new ArrayList<>();
            EpgController.OnEpgLoaderListener listener = new EpgController.OnEpgLoaderListener() {
                @Override
                public void onEpgChannelsLoaded(NetworkStatus networkStatus) {
                    heard.add("channels " + networkStatus);
                }

                @Override
                public void onEpgChannelProgramsLoaded(NetworkStatus networkStatus, Channel channel) {
                    heard.add("programs " + channel.getId());
                }
            };
            epg.registerEpgLoaderListener(listener);
            epg.loadChannels("1", false);
            TestSupport.idleUntil(() -> heard.size() == 1, 20000);

            // loaded channels are kept unless forced
            portal.admin("POST", "channels", "{'id':1,'number':1,'name':'News 24','streamUrl':'/s','programs':[{'title':'P','minutes':5}]}");
            // Unforced, the cached channels are kept: the callback is heard at once, before any
            // waiting, and the renamed channel keeps its old name.
            epg.loadChannels("1", false);
            assertEquals("[channels SUCCESS, channels SUCCESS]", heard.toString());
            assertEquals("News One", channel(app, 1).getName());

            heard.clear();
            // Four program callbacks are awaited; channel 1 then holds two programs, the first of
            // which has already started.
            epg.updateNowNextPrograms();
            TestSupport.idleUntil(() -> heard.size() == 4, 20000);
            assertEquals(2, epg.getPrograms(channel(app, 1)).size());
            assertTrue(epg.getPrograms(channel(app, 1)).get(0).getStart() <= System.currentTimeMillis());

            heard.clear();
            // Moving the clock to the first program's end makes that program passed; removal drops
            // it and leaves one, and with true a programs callback for channel 1 is heard.
            SystemClock.setCurrentTimeMillis(epg.getPrograms(channel(app, 1)).get(0).getEnd());
            epg.removeProgramsPassedEndtime(true);
            assertEquals(1, epg.getPrograms(channel(app, 1)).size());
            assertTrue(heard.contains("programs 1"));
            // Invalidating empties the cache, so the channel has no programs.
            epg.invalidateProgramCache();
            assertEquals(0, epg.getPrograms(channel(app, 1)).size());

            // the locks stay on channels loaded again
            epg.syncParentalLocks();
            TestSupport.idleUntil(() -> channel(app, 3).isLocked(), 20000);
            // A forced load fetches the renamed channel, while the synced lock on channel 3
            // survives.
            epg.loadChannels("1", true);
            TestSupport.idleUntil(() -> "News 24".equals(channel(app, 1).getName()), 20000);
            assertTrue(channel(app, 3).isLocked() && !channel(app, 1).isLocked());

            heard.clear();
            SettingService settingService = new SettingService(app);
            Setting setting = settingService.getSetting();
            // With no active user, a forced load is answered with AUTH_FAILURE_ERROR.
            setting.setActiveUserId(0);
            settingService.updateSetting(setting);
            epg.loadChannels("1", true);
            TestSupport.idleUntil(() -> heard.size() == 1, 20000);
            assertEquals("channels AUTH_FAILURE_ERROR", heard.get(0));
            // After unregistering, not even a synchronous cached load is heard.
            epg.unRegisterEpgLoaderListener(listener);
            epg.loadChannels("1", false);
            assertEquals(1, heard.size());
        } finally {
            portal.stop();
        }
    }
}
