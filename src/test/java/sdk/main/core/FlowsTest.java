/*
 * Checks screen tracking and message display in the in-app flows module. Under backend.init(true,
 * true), activity and fragment lifecycles become ScreenData entries, and resuming an activity
 * shows a message given earlier. Under init(true, false), screens come only from customNavigatedTo
 * and updateScreenData. Messages published over MQTT are shown, and login moves the subscription
 * topic. The screens helper reads the tracked map, keyed by screen name, out of ModuleIAM's
 * private flows field.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    private SdkServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkServer();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    private static Map<String, ScreenData> screens() throws Exception {
        // The flows field is private, so reflection is the only way to reach the live ScreenData
        // map.
        java.lang.reflect.Field flows = ModuleIAM.class.getDeclaredField("flows");
        flows.setAccessible(true);
        return ((ModuleIAMFlows) flows.get(CoreInternal.sharedInstance().moduleIAM)).getScreens();
    }

    @Test
    public void withAutoTrackingResumingAnActivityShowsAHeldMessage() throws Exception {
        backend.init(true, true);
        // The MODAL message is given before any activity exists; it is shown only once an activity
        // is set up.
        IamTest.give(IamTest.message("h", "MODAL", ""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(IamTest.awaitShown(activity));
        // Screens are keyed by the activity's full class name here; a count of 1 means one visit
        // so far.
        ScreenData screen = screens().get(Activity.class.getName());
        assertEquals(Lifecycle.State.RESUMED, screen.getState());
        assertEquals(1, screen.getCount());
    }

    @Test
    public void autoTrackingNamesFragmentsTooAndShortNamesWhenAsked() throws Exception {
        Config config = backend.init(true, true);
        // Re-initializes with autoTrackingUseShortName on, so screens are keyed by simple class
        // names such as "Fragment" and "FragmentActivity".
        config.autoTrackingUseShortName = true;
        CoreProxy.init(config);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its lifecycle is already RESUMED when the
        // next line reads it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Fragment()).commitNow();
        assertEquals(Lifecycle.State.RESUMED, screens().get("Fragment").getState());
        assertEquals(1, screens().get("FragmentActivity").getCount());
    }

    @Test
    public void withoutAutoTrackingCustomScreensShowAndHoldTheirDataAndTime() throws Exception {
        backend.init(true, false);
        IamTest.give(IamTest.message("h", "MODAL", ""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Under init(true, false), resuming the activity adds no entry for it.
        assertNull(screens().get(Activity.class.getName()));
        // The 20 ms sleep sets the lower bound for the start page's time spent, which is checked
        // as 0.02, so that value is in seconds.
        Thread.sleep(20);
        CoreProxy.customNavigatedTo("Home", Map.of("tab", "offers"));
        assertNotNull(IamTest.awaitShown(activity));
        ScreenData start = screens().get("[INT]_START_PAGE");
        assertTrue(start.getTimeSpentOn() >= 0.02);
        // Navigating to Home moves the start page out of focus; it is left at CREATED with its
        // time measured.
        assertEquals(Lifecycle.State.CREATED, start.getState());
        CoreProxy.updateScreenData("Home", Map.of("cart", 2));
        // updateScreenData merges new keys into the existing data rather than replacing it: "tab"
        // from the navigation plus "cart".
        assertEquals(Map.of("tab", "offers", "cart", 2), screens().get("Home").getScreenData());
        assertEquals(1, screens().get("Home").getCount());
    }

    @Test
    public void messagesPublishedOnTheInAppTopicAreHeldAndShownAndLoginMovesTheTopic() throws Exception {
        MqttBroker.start();
        backend.init(true, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // While no user is logged in, the in-app topic ends in "A" plus the device id; after login
        // it ends in "U" plus the user id instead.
        String topic = "IN_APP/66051/A" + CoreProxy.getDeviceId();
        MqttBroker.awaitSubscription(topic);
        // The payload is a JSON array of messages, the same shape that IamTest.give sends.
        MqttBroker.publish(topic, "[" + IamTest.message("m", "BANNER", "") + "]");
        assertNotNull(IamTest.awaitShown(activity));
        assertEquals("m", backend.event("IN_APP_RECEIVED").getJSONObject("segmentation").getString("id"));
        CoreProxy.recordLogin(new UserDetails("u5"));
        MqttBroker.awaitSubscription("IN_APP/66051/Uu5");
    }

}
