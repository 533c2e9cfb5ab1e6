/*
 * Turns a custom-channel delivery or click into a system event through the shared core's event
 * module, with the message id stored under "id". Any type other than DELIVERY is recorded with the
 * click key.
 */
package sdk.main.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the delivery or the click of a message sent through a custom channel.
 */
public class CustomChannelHandler {
    public enum EventType {
        DELIVERY,
        CLICK
    }

    static final String DELIVERY_EVENT_KEY = "CUSTOM_CHANNEL_DELIVERY";
    static final String CLICK_EVENT_KEY = "CUSTOM_CHANNEL_CLICK";

    static void recordEvent(Context context, String messageId, EventType eventType) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", messageId);
        String key = eventType == EventType.DELIVERY ? DELIVERY_EVENT_KEY : CLICK_EVENT_KEY;
        CoreInternal.sharedInstance().events().recordSystemEvent(key, data);
    }
}
