/*
 * Puts SDK traffic to the server in order. sendRequest merges the caller's parameters with the
 * identity fields and adds the JSON text to a deque. It then schedules tick on a single-thread
 * executor. tick POSTs bodies to serverURL + "/i" from the head and removes each one only after a
 * 2xx answer. fetch runs a GET, with the identity as query parameters, on the same executor, so
 * reads and sends run one at a time in the order they were submitted. The deque has its own lock
 * because callers add from any thread while the executor drains it.
 */
package sdk.main.core;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to Config.serverURL over HTTP on its own thread, in order. Each carries the app
 * key, the device id, the user id when there is one, and a timestamp. A request the server did
 * not take stays queued and goes again, in order, with the next.
 */
class ConnectionQueue {
    interface ResponseCallback {
        void onResponse(String body);
    }

    private final CoreInternal _int;
    private final Config config;
    private final DeviceId deviceId;
    /**
     * Holds serialized JSON bodies, oldest first. A body that fails stays at the head, so later
     * requests wait behind it until a later tick gets it through.
     */
    private final Deque<String> queue = new ArrayDeque<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ConnectionQueue(CoreInternal coreInternal, Config config, DeviceId deviceId) {
        _int = coreInternal;
        this.config = config;
        this.deviceId = deviceId;
    }

    DeviceId getDeviceId() {
        return deviceId;
    }

    void sendRequest(String type, Map<String, Object> params) {
        // The caller's map is copied, so it is not changed. Identity fields go in last and
        // overwrite any caller key of the same name, such as "app_key".
        Map<String, Object> request = new HashMap<>(params);
        request.put("type", type);
        request.putAll(identity());
        synchronized (queue) {
            queue.add(new JSONObject(request).toString());
        }
        executor.execute(this::tick);
    }

    /** Reads path from the server, off the main thread; the callback gets the body, or null. */
    void fetch(String path, ResponseCallback callback) {
        // The identity, timestamp included, is read on the calling thread. The query therefore
        // reflects when fetch was called, not when the executor runs it.
        Map<String, Object> identity = identity();
        executor.execute(() -> {
            String body = null;
            try {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, Object> entry : identity.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(config.serverURL + path + query).openConnection();
                // Integer division maps 200–299 to 2. Any other status, for example 404, leaves
                // the body null.
                if (connection.getResponseCode() / 100 == 2) {
                    body = read(connection.getInputStream());
                }
                connection.disconnect();
            } catch (Exception e) {
                _int.L.e("[ConnectionQueue] fetching " + path + " failed: " + e.getMessage());
            }
            // Reached after an exception as well, so the callback always runs on the executor
            // thread, with null when nothing was read.
            callback.onResponse(body);
        });
    }

    private Map<String, Object> identity() {
        Map<String, Object> identity = new HashMap<>();
        identity.put("app_key", config.appKey);
        identity.put("device_id", deviceId.getId());
        if (_int.getUserId() != null) {
            identity.put("user_id", _int.getUserId());
        }
        identity.put("timestamp", UtilsTime.currentTimestampMs());
        return identity;
    }

    private void tick() {
        while (true) {
            String body;
            synchronized (queue) {
                // peek, not poll: the body is removed only after post succeeds, so a failure keeps
                // it first in line.
                body = queue.peek();
            }
            // Stops when the queue is empty or at the first failure. The next sendRequest
            // schedules another tick, which retries from the head.
            if (body == null || !post(body)) {
                return;
            }
            synchronized (queue) {
                queue.poll();
            }
        }
    }

    private boolean post(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.serverURL + "/i").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            _int.L.d("[ConnectionQueue] sent " + body + ", server answered " + code);
            // For example, 204 counts as sent, while 301 or 500 leave the body queued.
            return code / 100 == 2;
        } catch (Exception e) {
            _int.L.e("[ConnectionQueue] request failed, kept in the queue: " + e.getMessage());
            return false;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
