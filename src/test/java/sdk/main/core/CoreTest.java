/*
 * Runs the core SDK against SdkServer, a local backend that each test creates and initializes in
 * setUp and shuts down afterwards. The tests check what reaches that backend: ids kept across
 * init, events carrying the user and a time, session begin and end, login, profile and logout,
 * custom channel events, crashes, logs, dynamic config values, and a resend after a refused
 * request. Server-side checks use backend.event(name) or backend.next(name), which hand back the
 * JSON of a received request of that kind.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private SdkServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkServer();
        // Each test starts from an initialized SDK; init also returns the Config, which tests
        // reuse when they need a changed field.
        backend.init(false, false);
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    @Test
    public void initKeepsIdsAndRejectsAConfigWithoutAppKey() throws Exception {
        assertTrue(CoreProxy.isInitialized());
        String deviceId = CoreProxy.getDeviceId();
        SharedPref pref = CoreInternal.sharedInstance().config_.sharedPref;
        // The device id and the app key are both expected in the SDK's preferences under these
        // exact keys.
        assertEquals(deviceId, pref.getPreference("ir.[Intrack].android.api.DeviceId.id"));
        assertEquals("AQID", pref.getPreference("ir.[Intrack].android.api.appkey"));
        backend.init(false, false);
        // A second init with the same config must keep the stored device id rather than make a new
        // one.
        assertEquals("the device id is made once", deviceId, CoreProxy.getDeviceId());

        Config config = backend.init(false, false);
        // Clearing the private static sharedInstance by reflection makes the next CoreProxy.init
        // build a new instance, so the empty appKey below is checked by a fresh init.
        java.lang.reflect.Field instance = CoreInternal.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        config.appKey = "";
        CoreProxy.init(config);
        // An empty app key makes init fail. A later recordEvent then only writes a log line under
        // ModuleLog.TAG, which the next assertion looks for.
        assertFalse(CoreProxy.isInitialized());
        CoreProxy.recordEvent("ignored");
        assertTrue(ShadowLog.getLogsForTag(ModuleLog.TAG).stream()
                .anyMatch(log -> log.msg.contains("init must be called before events")));
    }

    @Test
    public void eventsAreSentAndHandedToListenersWithTheUser() throws Exception {
        List<Object[]> heard = new ArrayList<>();
        // The listener receives six arguments; only key, segmentation, user and time are kept for
        // the asserts.
        CoreInternal.sharedInstance().moduleEvents.addEventListener((key, segmentation, user, time, duplicate, temporary) ->
                heard.add(new Object[]{key, segmentation, user, time}));
        CoreProxy.recordLogin(new UserDetails("u1"));
        CoreProxy.recordEvent("purchase", Map.of("sum", 3));
        JSONObject event = backend.event("purchase");
        assertEquals(3, event.getJSONObject("segmentation").getInt("sum"));
        assertEquals("AQID", event.getString("app_key"));
        assertEquals(CoreProxy.getDeviceId(), event.getString("device_id"));
        assertEquals("u1", event.getString("user_id"));
        assertTrue(event.getLong("timestamp") > 0);
        assertEquals("purchase", heard.get(0)[0]);
        assertEquals("u1", ((UserDetails) heard.get(0)[2]).getUserId());
        // The event_timestamp sent to the server and the Instant passed to the listener must hold
        // the same millisecond value, so both sides see one time for the event.
        assertEquals(event.getLong("event_timestamp"), ((UtilsTime.Instant) heard.get(0)[3]).timestampMs);
    }

    @Test
    public void sessionBeginsOnStartAndEndsOnStopWithItsDuration() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // onStart with an activity begins a session and onStop ends it; the session_end request
        // must carry a non-negative duration.
        CoreProxy.onStart(activity);
        backend.next("session_begin");
        CoreProxy.onStop();
        assertTrue(backend.next("session_end").getDouble("duration") >= 0);
    }

    @Test
    public void loginProfileAndLogoutSetSendAndClearTheUser() throws Exception {
        CoreProxy.recordLogin(new UserDetails("u7"));
        assertEquals("u7", CoreProxy.getUserId());
        // Login also stores the user id in preferences under intrack.user_id.
        assertEquals("u7", CoreInternal.sharedInstance().config_.sharedPref.getPreference("intrack.user_id"));
        assertEquals("u7", backend.next("login").getString("user_id"));
        CoreProxy.updateProfile(new UserDetails("u7", Map.of("city", "Tabriz")));
        assertEquals("Tabriz", backend.next("profile").getJSONObject("properties").getString("city"));
        CoreProxy.recordLogout();
        assertNull(CoreProxy.getUserId());
        // getUserId is already null, yet the logout request is still sent with the user who was
        // logged in.
        assertEquals("u7", backend.next("logout").getString("user_id"));
        CoreProxy.recordEvent("after");
        // Events recorded after logout carry no user_id key at all.
        assertFalse(backend.event("after").has("user_id"));
    }

    @Test
    public void customChannelDeliveryAndClickCarryTheMessageId() throws Exception {
        CoreProxy.recordCustomChannelDelivery(CoreInternal.sharedInstance().context_, "m1");
        assertEquals("m1", backend.event("CUSTOM_CHANNEL_DELIVERY").getJSONObject("segmentation").getString("id"));
        CoreProxy.recordCustomChannelClick(CoreInternal.sharedInstance().context_, "m2");
        assertEquals("m2", backend.event("CUSTOM_CHANNEL_CLICK").getJSONObject("segmentation").getString("id"));
    }

    @Test
    public void crashesAreSentWithStackTraceAndHandledFlag() throws Exception {
        CoreProxy.recordHandledException(new IllegalStateException("handled one"));
        JSONObject crash = backend.next("crash");
        assertTrue(crash.getString("error").contains("handled one"));
        assertTrue(crash.getBoolean("handled"));
        CoreProxy.recordUnhandledException(new OutOfMemoryError("fatal one"));
        crash = backend.next("crash");
        assertTrue(crash.getString("error").contains("fatal one"));
        assertFalse(crash.getBoolean("handled"));
    }

    @Test
    public void sendLogReachesTheServer() throws Exception {
        // L is the core's log module; sendLog posts the message as a "log" request.
        CoreInternal.sharedInstance().L.sendLog("hello server");
        assertEquals("hello server", backend.next("log").getString("message"));
    }

    @Test
    public void dynamicConfigGivesWholeNumbersAsInteger() throws Exception {
        ModuleDynamicConfig dynamicConfig = CoreInternal.sharedInstance().moduleDynamicConfig;
        // Dynamic config arrives in the background, so this polls up to 100 times at 50 ms, about
        // five seconds, until pushAmpDDTo is present.
        for (int i = 0; i < 100 && dynamicConfig.getValue("pushAmpDDTo") == null; i++) Thread.sleep(50);
        // Whole numbers must come back as Integer, because Integer.valueOf(-1) does not equal a
        // Long or a Double -1. A fraction such as 0.5 stays a Double, and an unknown key gives
        // null.
        assertEquals(Integer.valueOf(-1), dynamicConfig.getValue("pushAmpDDFrom"));
        assertEquals(0.5, dynamicConfig.getValue("ratio"));
        assertNull(dynamicConfig.getValue("absent"));
    }

    @Test
    public void aRequestTheServerRefusedGoesAgainInOrder() throws Exception {
        // The server rejects the next request. The first attempt of "first" is still recorded;
        // recording "second" is then expected to send "first" again ahead of it, so the queue
        // keeps its order after a failure.
        backend.refuse.set(1);
        CoreProxy.recordEvent("first");
        backend.event("first");
        CoreProxy.recordEvent("second");
        backend.event("first");
        backend.event("second");
    }
}
