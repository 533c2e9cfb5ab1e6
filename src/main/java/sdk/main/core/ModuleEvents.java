/*
 * Checks and normalizes events, queues them as "event" requests, and then notifies the listeners.
 * Segment values other than null, numbers, booleans and strings are sent in their string form.
 * Listeners receive the caller's original map, not the normalized copy. System events go out with
 * system set to true, and app events with false.
 */
package sdk.main.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records events: each is sent with its key, segments and time, and handed to the
 * InTrackEventListeners with the user's details and that time.
 */
public class ModuleEvents extends ModuleBase {
    public interface InTrackEventListener {
        void onEventRaised(String key, Map<String, Object> segmentation, UserDetails userDetails,
                           UtilsTime.Instant eventTime, boolean isDuplicate, boolean isTemporaryId);
    }

    /**
     * Copy-on-write lets a listener be added while another thread is iterating over the list for
     * an event.
     */
    private final List<InTrackEventListener> listeners = new CopyOnWriteArrayList<>();

    ModuleEvents(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void addEventListener(InTrackEventListener listener) {
        listeners.add(listener);
    }

    public void recordEvent(String key, Map<String, Object> segments) {
        record(key, segments, false);
    }

    void recordSystemEvent(String key, Map<String, Object> data) {
        record(key, data, true);
    }

    private void record(String key, Map<String, Object> segments, boolean system) {
        if (key == null || key.isEmpty()) {
            _int.L.e("[ModuleEvents] an event needs a key");
            return;
        }
        // One instant is taken per event, so the request's event_timestamp and the listeners'
        // eventTime agree.
        UtilsTime.Instant instant = UtilsTime.Instant.getCurrentInstant();
        Map<String, Object> segmentation = new HashMap<>();
        if (segments != null) {
            for (Map.Entry<String, Object> entry : segments.entrySet()) {
                Object value = entry.getValue();
                // For example, a List value is sent as its toString text, while 3 or "a" is kept
                // as it is.
                boolean plain = value == null || value instanceof Number || value instanceof Boolean || value instanceof String;
                segmentation.put(entry.getKey(), plain ? value : String.valueOf(value));
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("segmentation", segmentation);
        params.put("system", system);
        params.put("event_timestamp", instant.timestampMs);
        _int.connectionQueue_.sendRequest("event", params);
        boolean temporaryId = _int.connectionQueue_.getDeviceId().temporaryIdModeEnabled();
        for (InTrackEventListener listener : listeners) {
            // Here isDuplicate is always false. The temporary-id flag is true only when the device
            // id is null or empty.
            listener.onEventRaised(key, segments, _int.userDetails, instant, false, temporaryId);
        }
    }
}
