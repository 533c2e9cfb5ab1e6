/*
 * Runs a Moquette MQTT broker inside the test process on a fixed local port, started at most once
 * per run. publish sends one message through a short-lived Paho client. awaitSubscription waits
 * for the SDK's subscription by scanning its log for the subscribe-success line.
 */
package sdk.main.core;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** An MQTT broker in this process (Moquette), for the SDK's MQTT channels. */
class MqttBroker {
    static final int PORT = 1883;
    private static Server server;

    static synchronized void start() throws Exception {
        // Later calls return at once; nothing here stops the broker, so it serves every later test
        // in the run.
        if (server != null) return;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(PORT));
        // Anonymous clients are allowed, so the SDK and the publisher connect without credentials.
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(properties));
    }

    static void publish(String topic, String payload) throws Exception {
        MqttClient publisher = new MqttClient("tcp://localhost:" + PORT, "publisher", new MemoryPersistence());
        publisher.connect();
        // QoS 1 and not retained, so only clients already subscribed to the topic receive it; that
        // is why tests wait for the subscription first.
        publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        publisher.disconnect();
        publisher.close();
    }

    /** Waits up to ten seconds for the SDK to log that it subscribed to topic. */
    static void awaitSubscription(String topic) throws InterruptedException {
        // 200 checks at 50 ms apart, about ten seconds, before the assertion error.
        for (int i = 0; i < 200; i++) {
            if (ShadowLog.getLogsForTag(ModuleLog.TAG).stream().anyMatch(log -> log.msg.contains("MqttSubscribeSuccessEvent(topic=" + topic + ")"))) return;
            Thread.sleep(50);
        }
        throw new AssertionError("not subscribed to " + topic);
    }
}
