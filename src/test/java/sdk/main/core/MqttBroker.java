package sdk.main.core;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/** An MQTT broker in this process (Moquette), for the SDK's MQTT channels. */
class MqttBroker {
    static final int PORT = 1883;
    private static Server server;

    static synchronized void start() throws Exception {
        if (server != null) return;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(PORT));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(properties));
    }
}
