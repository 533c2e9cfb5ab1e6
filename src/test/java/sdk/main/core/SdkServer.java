package sdk.main.core;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A MockWebServer in the backend's place: it takes POST /i and serves GET /config. */
class SdkServer extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    /** How many of the next POST /i requests the server refuses. */
    final java.util.concurrent.atomic.AtomicInteger refuse = new java.util.concurrent.atomic.AtomicInteger();

    /** The dynamic config it serves: with these hours no hour is in do-not-disturb. */
    volatile String dynamicConfig = "{\"pushAmpDDFrom\": -1, \"pushAmpDDTo\": 24, \"ratio\": 0.5}";

    /** A 1x1 PNG for in-app message images. */
    static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    SdkServer() throws Exception {
        server.setDispatcher(this);
        server.start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().equals("/image.png")) {
            return new MockResponse().setBody(new okio.Buffer().write(PNG));
        }
        if (request.getPath().startsWith("/config")) {
            return new MockResponse().setBody(dynamicConfig);
        }
        if (!request.getPath().equals("/i")) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setResponseCode(refuse.getAndDecrement() > 0 ? 500 : 200).setBody("{\"result\":\"Success\"}");
    }

    /** Starts the SDK again, against this server. */
    Config init(boolean inAppMessaging, boolean autoTracking) {
        Application app = RuntimeEnvironment.getApplication();
        Config config = new Config();
        config.context = app;
        config.application = app;
        config.appKey = "AQID";
        config.serverURL = server.url("").toString().replaceAll("/$", "");
        config.enableLogging = true;
        config.enableInAppMessaging = inAppMessaging;
        config.inAppMessagingActivityAndFragmentAutoTracking = autoTracking;
        config.mqttHost = "localhost";
        config.mqttPort = MqttBroker.PORT;
        CoreProxy.init(config);
        return config;
    }

    /** The next POST /i of type, skipping the others. */
    JSONObject next(String type) throws Exception {
        while (true) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            if (request == null) throw new AssertionError("no " + type + " request");
            if (!request.getPath().equals("/i")) continue;
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (type.equals(body.getString("type"))) return body;
        }
    }

    /** The next event request with key, skipping the others. */
    JSONObject event(String key) throws Exception {
        while (true) {
            JSONObject event = next("event");
            if (key.equals(event.getString("key"))) return event;
        }
    }
}
