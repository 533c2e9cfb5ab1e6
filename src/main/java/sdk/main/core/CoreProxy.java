/*
 * Exposes the SDK's public entry points as static methods that forward to the shared CoreInternal
 * instance, PushHandler and CustomChannelHandler. Most methods wrap the forwarded call in a
 * try/catch, log the exception through CoreInternal's L logger, and return a fallback value
 * (false, "" or 0) instead of throwing. The screen-tracking methods and getCurrentTimeMs have no
 * such guard, so their exceptions reach the caller. The one method with real logic is
 * displayMessage: it sends delivery logs, builds a push id when only a tracking id is present,
 * routes in-app payloads to the IAM module, drops ids already shown, and hands the rest to
 * PushHandler for decoding and display.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own; all state lives in the
 * CoreInternal singleton, PushHandler and SharedPref.
 */
public class CoreProxy {
    /**
     * ------------------------------------------
     * ************** Core *******init*******
     * ------------------------------------------
     */
    public static void init(Config config) {
        try {
            // A failed init is only logged, so a caller can detect it only through isInitialized.
            CoreInternal.sharedInstance().init(config);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initialization, " + e.getMessage());
        }
    }

    public static long getCurrentTimeMs() {
        // Unlike most methods here, this call is unguarded, so any exception propagates to the
        // caller.
        return CoreInternal.sharedInstance().getCurrentTimeMs();
    }

    public static boolean isInitialized() {
        try {
            return CoreInternal.sharedInstance().isInitialized();
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting initialization status " + e.getMessage());
        }
        // A false result means either that the SDK is not initialized or that reading the status
        // threw.
        return false;
    }

    /**
     * ------------------------------------------
     * ************** Core *****init*service******
     * ------------------------------------------
     */
    public static void initNotificationService(Application application, MessagingProvider messagingProvider) {
        try {
            // The flag is set before PushHandler.init runs, and nothing in this class resets it,
            // so it stays true afterwards.
            PushHandler.useAdditionalIntentRedirectionChecks = true;
            PushHandler.init(application, messagingProvider);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in notification service initialization, " + e.getMessage());
        }
    }


    /**
     * -----------------------------------------------
     * ************** Core *****Events*******
     * -------------------------------------------------
     */

    public static void recordEvent(String key) {
        try {
            // A fresh empty map is passed rather than null, so the events module always receives a
            // segment map for keys recorded without segments.
            CoreInternal.sharedInstance().events().recordEvent(key, new HashMap<>());
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage());
        }
    }


    public static void recordEvent(String key , Map<String , Object> segments) {
        try {
            // The segments map is forwarded as given, including null.
            CoreInternal.sharedInstance().events().recordEvent(key, segments);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage());
        }
    }

    /**
     * -----------------------------------------
     * ************** Core ****Session*******
     * -----------------------------------------
     */
    public static void recordLogin(UserDetails user) {
        try {
            CoreInternal.sharedInstance().sessions().recordLogin(user);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording login, " + e.getMessage());

        }
    }
    public static void recordLogout() {
        try {
            CoreInternal.sharedInstance().sessions().recordLogout();
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording logout, " + e.getMessage());
        }
    }
    /**
     * ------------------------------------------
     * ************** Core ***** Channel*****
     * ------------------------------------------
     */
    public static void recordCustomChannelDelivery(final Context context, final String messageId){
        try {
            // Delivery and click differ only in the EventType passed to the same handler.
            CustomChannelHandler.recordEvent(context, messageId, CustomChannelHandler.EventType.DELIVERY);

        }catch (Exception e)
        {
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelDelivery, " + e.getMessage());

        }
    }
    public static void recordCustomChannelClick(final Context context, final String messageId){
        try {
            CustomChannelHandler.recordEvent(context, messageId, CustomChannelHandler.EventType.CLICK);

        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelClick, " + e.getMessage());
        }
    }
    /**
     * ------------------------------------------
     * ************** Core ***** Crash ******
     * ------------------------------------------
     */
    public static void recordHandledException(Exception exception){
        try {
            // Java picks this overload at compile time for arguments typed as Exception; other
            // Throwables go to the Throwable overload below.
            CoreInternal.sharedInstance().crashes().recordHandledException(exception);
    }catch (Exception e){
        CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());

    }
    }
    public static void recordHandledException(Throwable throwable){
        try {
            CoreInternal.sharedInstance().crashes().recordHandledException(throwable);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());

        }
    }

    public static void recordUnhandledException(Exception exception){
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(exception);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }
    public static void recordUnhandledException(Throwable throwable){
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(throwable);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }



    /**
     * ------------------------------------------
     * ************** Core *****ScreenRecord----
     * ------------------------------------------
     */
    @Deprecated
    public static void viewChanged(String screenName) {

    }

    /**
     * Both deprecated viewChanged overloads have empty bodies, so calls are accepted but record
     * nothing.
     */
    @Deprecated
    public static void viewChanged(String screenName, Map<String, Object> segments) {

    }



    /**
     * ------------------------------------------
     * ************** Core *****ScreenRecord----
     * ------------------------------------------
     */

    public static void customNavigatedTo(String screenName) {
        // Screen-tracking calls have no try/catch, so failures in iamModule, including a missing
        // module, surface to the caller.
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(screenName);

    }

    public static void customNavigatedTo(String screenName, Map<String, Object> segments) {
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(screenName, segments);

    }

    /**
     * The three updateScreenData overloads identify the screen by its name, by an Activity or by a
     * Fragment, and forward to the IAM module.
     */
    public static void updateScreenData(String screenName, final Map<String, Object> data){
        CoreInternal.sharedInstance().iamModule().updateScreenData(screenName, data);
    }

    public static void updateScreenData(Activity activity, final Map<String, Object> data){
        CoreInternal.sharedInstance().iamModule().updateScreenData(activity, data);
    }

    public static void updateScreenData(Fragment fragment, final Map<String, Object> data){
        CoreInternal.sharedInstance().iamModule().updateScreenData(fragment, data);
    }
    /**
     * ------------------------------------------
     * ************** Core *****Profile----
     * ------------------------------------------
     */
    public static void updateProfile(UserDetails dictionary) {
        try {
            CoreInternal.sharedInstance().sessions().updateProfile(dictionary);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in updating profile, " + e.getMessage());

        }
    }

    public static String getUserId() {
        try {
            return CoreInternal.sharedInstance().getUserId();
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting user id, " + e.getMessage());

        }
        // An empty string is also the failure result, so callers cannot tell a failed lookup apart
        // from an empty id.
        return "";
    }

    public static String getDeviceId() {
        try {
            return CoreInternal.sharedInstance().getDeviceID();
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting device id, " + e.getMessage());

        }
        return "";
    }
    /**
     * ------------------------------------------
     * ************** Core ***** Push*****
     * ------------------------------------------
     */
    public static void onTokenRefresh(String token) {
        try {
            PushHandler.onTokenRefresh(token);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage());

        }
    }
    public static void onTokenRefresh(String token, MessagingProvider messagingProvider) {

        try {
            PushHandler.onTokenRefresh(token, messagingProvider);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage());

        }
    }

    public static Boolean displayMessage(Context context, Map<String, String> data,
                                         String channel, int smallResourceIcon, Intent intent) {
        try {
            // "id" is the push id used for de-duplication; "trackingId" is used only when "id" is
            // absent.
            String pushId = data.get("id");
            String trackingId = data.get("trackingId");

            // Message delivery Log
            sendPushDeliveryLog(data);

            // Without a push id, build one from the tracking id and the stored user/app data
            if (pushId == null && trackingId != null) {
                SharedPref sharedPrefLocal;
                // Before init there is no configured SharedPref, so one is built from the caller's
                // context with a throwaway logger so the stored ids can still be read.
                if (CoreInternal.sharedInstance().isInitialized()) {
                    sharedPrefLocal = CoreInternal.sharedInstance().config_.sharedPref;
                } else {
                    ModuleLog dummyLogger = new ModuleLog();
                    sharedPrefLocal = new SharedPref(context, dummyLogger);
                }

                JSONObject pushIdJson = new JSONObject();
                try {
                    pushIdJson.put("id", trackingId);
                    String userId = sharedPrefLocal.getPreference(SharedPref.USER_ID);
                    String deviceId = sharedPrefLocal.getPreference(SharedPref.DEVICE_ID);
                    String appKey = sharedPrefLocal.getPreference(SharedPref.APP_KEY);

                    // The decoded bytes are folded big-endian into an int: bytes 0x01, 0x02 give
                    // (0<<8)+1 = 1, then (1<<8)+2 = 258. With more than four bytes the earlier
                    // ones shift out and only the last four remain, and a top byte of 0x80 or more
                    // makes the result negative.
                    int result = 0;
                    byte[] bytes = Base64.decode(appKey, Base64.DEFAULT);
                    for (byte b : bytes) result = (result << 8) + (b & 0xff);

                    pushIdJson.put("productId", result);
                    pushIdJson.put("timestamp", UtilsTime.currentTimestampMs());
                    // A known user id is sent as userId; otherwise the device id is sent as
                    // anonymousId.
                    if (userId != null) pushIdJson.put("userId", userId);
                    else pushIdJson.put("anonymousId", deviceId);

                    // Base64.DEFAULT line-wraps and ends with a newline, and those characters
                    // become part of the id used for the cache lookup below.
                    pushId = Base64.encodeToString(pushIdJson.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                } catch (JSONException e) {
                    // On a JSON failure pushId stays null, so null is written back as "id" and the
                    // de-duplication step is skipped.
                    e.printStackTrace();
                }

                // The id is written back into the caller's map so decodeMessage and display see
                // it; an unmodifiable map makes put throw, which lands in the outer catch and
                // returns false.
                data.put("id", pushId);
            }

            // In-app payloads only refresh the IAM module's messages and return true, without
            // touching the shown-message cache or building a notification.
            if (data.containsKey("pushType") && Objects.equals(data.get("pushType"), "IN_APP")) {
                CoreInternal.sharedInstance().moduleIAM.updateMessages(data.get("messages"));
                return true;
            }

            if (pushId != null) {
                // De-duplication: an id already cached as shown is dropped with false.
                PushAmpCacheMessage cachedPushMessage = SharedPref.getCachedPushMessage(pushId, context);
                if (cachedPushMessage != null) {
                    if (cachedPushMessage.getShowed()) {
                        return false;
                    }
                }

                // The id is marked as shown before the notification is built, so it stays marked
                // even if the display call below returns false.
                PushAmpCacheMessage pushAmpCacheMessage = new PushAmpCacheMessage(pushId, true);
                SharedPref.addCachedPushMessage(pushAmpCacheMessage, context, true);
            }

            Map<String, String> decodedMessage = PushHandler.decodeMessage(data);

            // The result is PushHandler's own display result, after the payload has been decoded.
            return PushHandler.displayMessage(context, decodedMessage, channel, smallResourceIcon, intent);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in displaying message, " + e.getMessage());

        }
        // Any exception in the steps above ends here with false.
        return false;
    }

    public static void initPush(Application app) {
        try {
            PushHandler.init(app);
        }catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in initializing push, " + e.getMessage());

        }
    }

    public static int getLastMessagingMethod(Context context) {
        try {
            return PushHandler.getLastMessagingMethod(context);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting last messaging method, " + e.getMessage());
        }
        // Zero is returned when the lookup throws.
        return 0;
    }

    public static void onStart(Activity activity){
        try {
            // Forwards the Activity start to the singleton; exceptions are logged only.
            CoreInternal.sharedInstance().onStart(activity);

        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in onStart, " + e.getMessage());

        }
    }

    public static void onStop(){
        try {
            CoreInternal.sharedInstance().onStop();
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in onStop, " + e.getMessage());

        }
    }

    /**
     * Exceptions are swallowed without logging, so a failing delivery log never stops
     * displayMessage.
     */
    private static void sendPushDeliveryLog(Map<String, String> data) {
        try {
            CoreInternal.sharedInstance().L.v("[Delivery Log] checking source for delivery log sending.");

            // Both checks run on every message, so one message can trigger two logs.
            sendLogOnSilentPushInTrack(data);
            sendLogOnDebugFieldInBody(data);
        } catch (Exception ignored) {
        }
    }

    private static void sendLogOnSilentPushInTrack(Map<String, String> data) {
        // A remote log is sent only when Utils classifies the data as a silent push; otherwise
        // only a verbose local line is written.
        if (Utils.isSilentPushFromInTrack(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] Silent Push From InTrack Detected");
            CoreInternal.sharedInstance().L.sendLog("Silent Push message received");
            CoreInternal.sharedInstance().L.v("[Delivery Log] delivery Log sent");
            return;
        }
        CoreInternal.sharedInstance().L.v("[Delivery Log] message is not Silent Push From InTrack");
    }

    private static void sendLogOnDebugFieldInBody(Map<String, String> data) {
        if (Utils.isMessageDebugActive(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] debug key found and is true");
            // Reads all cached push messages through the singleton's stored context, not the
            // context passed to displayMessage.
            String adaptedLog = Utils.adaptCacheMessage4Log(SharedPref.getCachedPushMessages(CoreInternal.sharedInstance().context_));
            CoreInternal.sharedInstance().L.v("[Delivery Log] cached push IDs: " + adaptedLog);
            CoreInternal.sharedInstance().L.sendLog("cached push IDs: " + adaptedLog);
            return;
        }
        CoreInternal.sharedInstance().L.v("[Delivery Log] data does not contain `debug` or `debug: true`");
    }

    /**
     * String identifiers for the SDK's feature areas; note that starRating maps to the hyphenated
     * "star-rating".
     */
    public static class SdkFeatureNames {
        public static final String location = "location";
        public static final String sessions = "sessions";
        public static final String events = "events";
        public static final String users = "users";
        public static final String crashes = "crashes";
        public static final String push = "push";
        public static final String starRating = "star-rating";
        public static final String apm = "apm";
        public static final String feedback = "feedback";
        public static final String iam = "iam";

        /**
         * attribution is grouped apart from the other names.
         */
        public static final String attribution = "attribution";
    }

    /**
     * Selects the messaging backend passed to initNotificationService and onTokenRefresh.
     */
    public enum MessagingProvider {
        FCM,
        HMS
    }


}
