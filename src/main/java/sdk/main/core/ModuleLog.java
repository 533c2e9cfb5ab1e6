/*
 * Wraps Android logging under one tag, with a switch that init sets from Config.enableLogging.
 * Before init the switch is on, so messages logged then are printed. sendLog ignores the switch
 * and queues a "log" request through the shared core's connection queue.
 */
package sdk.main.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Prints through android.util.Log while logging is on (Config.enableLogging once init runs), and
 * sends log texts to the server with sendLog.
 */
public class ModuleLog {
    static final String TAG = "SdkCore";
    boolean enabled = true;

    public ModuleLog() {
    }

    public boolean logEnabled() {
        return enabled;
    }

    public void v(String msg) {
        if (enabled) Log.v(TAG, msg);
    }

    public void d(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public void i(String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    public void e(String msg) {
        if (enabled) Log.e(TAG, msg);
    }

    public void sendLog(String text) {
        ConnectionQueue queue = CoreInternal.sharedInstance().connectionQueue_;
        // The queue exists only after init has accepted a config.
        if (queue == null) {
            e("[ModuleLog] init must be called before sendLog");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("message", text);
        queue.sendRequest("log", params);
    }
}
