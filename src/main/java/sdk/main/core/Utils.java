package sdk.main.core;

import java.util.List;
import java.util.Map;

/**
 * Helpers for push payloads.
 */
public class Utils {
    /** A push of pushType SILENT is the SDK's own silent push. */
    static boolean isSilentPushFromInTrack(Map<String, String> data) {
        return "SILENT".equals(data.get("pushType"));
    }

    /** A push whose "debug" key is true asks for the cached ids as a log. */
    static boolean isMessageDebugActive(Map<String, String> data) {
        return "true".equalsIgnoreCase(data.get("debug"));
    }

    /** The cached ids with whether each was shown, as "[id:true, id:false]". */
    static String adaptCacheMessage4Log(List<PushAmpCacheMessage> messages) {
        StringBuilder log = new StringBuilder("[");
        for (PushAmpCacheMessage message : messages) {
            if (log.length() > 1) log.append(", ");
            log.append(message.getId()).append(':').append(message.getShowed());
        }
        return log.append(']').toString();
    }
}
