/*
 * Exercises in-app messages end to end. give wraps a JSON array of messages in push data of type
 * IN_APP and passes it to CoreProxy.displayMessage. The SDK shows each message over the current
 * activity as an InAppRelativeLayout child of the content view. The tests then check the views,
 * the received, delivered, closed, click and view-failed events at the server, the listener in
 * Config, and the store of parsed messages. awaitShown polls for that view, while awaitShownNow
 * looks once after draining the main looper. FlowsTest reuses message, give and awaitShown.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.usermost.android.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;

@RunWith(RobolectricTestRunner.class)
public class IamTest {
    private SdkServer backend;
    /**
     * Filled by the listener set in setUp, with one entry per delivered message, in order.
     */
    private final List<InAppMessageData> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new SdkServer();
        Config config = backend.init(true, false);
        // The listener must be on the Config before init, so setUp initializes a second time with
        // it set.
        config.inAppListner = heard::add;
        CoreProxy.init(config);
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    static String message(String id, String layout, String extra) {
        // Builds the JSON by string concatenation. A non-empty extra must begin with a comma,
        // because it is appended after endDate. For example, message("a", "MODAL", "") gives id
        // "a", title "Title a", description "About a" and an end date far in the future.
        return "{\"id\":\"" + id + "\",\"layout\":\"" + layout + "\",\"title\":\"Title " + id + "\",\"description\":\"About " + id
                + "\",\"endDate\":\"2099-01-01T00:00:00Z\"" + extra + "}";
    }

    static void give(String... messages) {
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "IN_APP");
        data.put("messages", "[" + String.join(",", messages) + "]");
        // Goes through the same displayMessage entry point as a push, with channel "ch", icon 1
        // and no intent.
        CoreProxy.displayMessage(CoreInternal.sharedInstance().context_, data, "ch", 1, null);
    }

    /** The root of the message shown over activity, waiting for it up to five seconds. */
    static ViewGroup awaitShown(Activity activity) throws InterruptedException {
        // 100 rounds of a looper drain plus a 50 ms sleep, about five seconds, before giving up
        // with null.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = activity.findViewById(android.R.id.content);
            for (int c = 0; c < content.getChildCount(); c++) {
                if (content.getChildAt(c) instanceof InAppRelativeLayout) return (ViewGroup) content.getChildAt(c);
            }
            Thread.sleep(50);
        }
        return null;
    }

    private String image() {
        // Points the image at the local backend, so image layouts load it from the test server; a
        // path the server lacks is used to make the fetch fail.
        return ",\"image\":\"" + backend.server.url("/image.png") + "\"";
    }

    @Test
    public void aListWithEveryLayoutIsShownOneByOneAndEachDismissalIsSent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        give(message("a", "MODAL", ""), message("b", "IMAGE_ONLY", image()), message("c", "BANNER", image()),
                message("d", "CARD", ",\"primaryButtonLabel\":\"Yes\",\"secondaryButtonLabel\":\"No\""),
                message("e", "COUPON", ",\"couponCode\":\"OFF20\""));
        assertNotNull(backend.event("IN_APP_RECEIVED"));
        // One view id is expected per layout, in order: MODAL has an action button, IMAGE_ONLY an
        // image view, BANNER a title, CARD a secondary button and COUPON a coupon text view.
        int[] layouts = {R.id.action_button, R.id.image_view, R.id.title_txt_view, R.id.secondary_button, R.id.coupon_txt_view};
        String[] ids = {"a", "b", "c", "d", "e"};
        for (int i = 0; i < ids.length; i++) {
            ViewGroup shown = awaitShown(activity);
            assertNotNull("message " + ids[i] + " shown", shown);
            assertNotNull(shown.findViewById(layouts[i]));
            TextView title = shown.findViewById(R.id.title_txt_view);
            if (title != null) assertEquals("Title " + ids[i], title.getText().toString());
            // Messages are shown one at a time in list order, and each one's delivery is sent
            // before the next is shown.
            assertEquals(ids[i], backend.event("IN_APP_DELIVERED").getJSONObject("segmentation").getString("id"));
            assertEquals(ids[i], heard.get(i).id);
            View collapse = shown.findViewById(R.id.collapse_button);
            // Layouts with a collapse button are closed with it; the rest are closed with the back
            // key.
            if (collapse != null) collapse.performClick();
            else shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(ids[i], backend.event("IN_APP_CLOSED").getJSONObject("segmentation").getString("id"));
        }
        assertEquals("OFF20", heard.get(4).couponCode);
        // After all five dismissals, no parsed message is left.
        assertTrue(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().isEmpty());
    }

    @Test
    public void aButtonClickIsSentWithItsUrlAndUsesTheMessageUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The message allows 3 showings, yet one click on the action button is expected to remove
        // it entirely.
        give(message("k", "MODAL", ",\"primaryButtonLabel\":\"Go\",\"primaryButtonOnClick\":\"https://example.com/go\",\"showCount\":3"));
        awaitShown(activity).findViewById(R.id.action_button).performClick();
        assertEquals("https://example.com/go", backend.event("IN_APP_CLICK").getJSONObject("segmentation").getString("actionUrl"));
        assertNull(awaitShownNow(activity));
        assertTrue(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().isEmpty());
    }

    @Test
    public void anImageThatCannotBeFetchedIsAViewFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        give(message("f", "IMAGE_ONLY", ",\"image\":\"" + backend.server.url("/missing.png") + "\""));
        // Polls until the store is empty, about five seconds at most, because the failed image
        // fetch removes the message in the background.
        for (int i = 0; i < 100 && !CoreInternal.sharedInstance().moduleIAM.getParsedMessages().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("IMAGE_FETCH_ERROR", backend.event("IN_APP_VIEW_FAILED").getJSONObject("segmentation").getString("reason"));
        assertNull(awaitShownNow(activity));
        assertTrue(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().isEmpty());
    }

    @Test
    public void anImpressionUsesOneShowAndPausingTakesTheViewAwayUntilTheNextResume() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        give(message("s", "BANNER", ",\"showCount\":2"));
        assertNotNull(awaitShown(controller.get()));
        backend.event("IN_APP_DELIVERED");
        // One impression uses one of the 2 allowed showings, leaving 1.
        assertEquals(1, CoreInternal.sharedInstance().moduleIAM.getParsedMessages().get("s").getShowCount());
        controller.pause();
        // Pausing removes the view, and nothing shows until the next resume.
        assertNull(awaitShownNow(controller.get()));
        controller.resume();
        // A new message arrives while "s" still has a showing left. The resumed screen must show
        // "s" again, not "t", and after this second showing "s" leaves the store.
        CoreInternal.sharedInstance().moduleIAM.updateMessages("[" + message("t", "BANNER", "") + "]");
        ViewGroup shown = awaitShown(controller.get());
        assertEquals("Title s", ((TextView) shown.findViewById(R.id.title_txt_view)).getText().toString());
        assertFalse(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().containsKey("s"));
        View banner = shown.findViewById(R.id.message_content_root);
        // A touch down at x 10 and an up at x 600 10 ms later form a horizontal swipe, which
        // closes the banner with dismissType SWIPE.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 600, 10, 0));
        assertEquals("SWIPE", backend.event("IN_APP_CLOSED").getJSONObject("segmentation").getString("dismissType"));
    }

    @Test
    public void messagesWithOrWithoutAnEndDateAreStoredPerUserSurviveARestartAndAnExpiredCopyRemovesThem() throws Exception {
        // "p" has its endDate removed, while "q" keeps its far-future one; both are stored.
        give(message("p", "CARD", "").replace(",\"endDate\":\"2099-01-01T00:00:00Z\"", ""), message("q", "CARD", ""));
        // With no user logged in, messages are stored under the device id.
        assertTrue(CoreInternal.sharedInstance().config_.sharedPref.getIAMessages(CoreProxy.getDeviceId()).containsKey("q"));
        // A second init stands in for an app restart; both messages are read back from
        // preferences.
        backend.init(true, false);
        assertEquals(2, CoreInternal.sharedInstance().moduleIAM.getParsedMessages().size());
        CoreProxy.recordLogin(new UserDetails("u3"));
        // After login the store is the user's own, which is empty.
        assertTrue(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().isEmpty());
        CoreProxy.recordLogout();
        // After logout the device's store is back; "q" is given again with an end date in the
        // past.
        give(message("q", "CARD", "").replace("2099", "2001"));
        // The expired copy of "q" removes the stored one, and "p", which has no end date, remains.
        assertEquals(List.of("p"), new ArrayList<>(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().keySet()));
    }

    private static ViewGroup awaitShownNow(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int c = 0; c < content.getChildCount(); c++) {
            if (content.getChildAt(c) instanceof InAppRelativeLayout) return (ViewGroup) content.getChildAt(c);
        }
        return null;
    }
}
