/*
 * Requests "/config" from the server and replaces the whole key-value map with the top-level
 * entries of the JSON object. getValue reads whichever map is current at the time of the call.
 */
package sdk.main.core;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the dynamic config that the server gives. Whole numbers come back as Integer.
 */
public class ModuleDynamicConfig extends ModuleBase {
    private volatile Map<String, Object> values = new HashMap<>();

    ModuleDynamicConfig(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void fetch() {
        _int.connectionQueue_.fetch("/config", body -> {
            // A failed or non-2xx fetch, or a body that does not parse as JSON, keeps the previous
            // values.
            if (body == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                Map<String, Object> fetched = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, json.get(key));
                }
                // The fresh map is swapped in through the volatile field. Readers on other threads
                // therefore see either the old map or the complete new one.
                values = fetched;
                _int.L.d("[ModuleDynamicConfig] got " + fetched);
            } catch (Exception e) {
                _int.L.e("[ModuleDynamicConfig] bad dynamic config: " + e.getMessage());
            }
        });
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
