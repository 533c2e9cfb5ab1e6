package sdk.main.core

/**
 * The MQTT broker of the SDK's settings (Config.mqttHost and the rest), so that a setting points
 * the push-amp worker and the in-app channel at a broker.
 */
internal class MqttConfig {
    private val config: Config? = CoreInternal.sharedInstance().config_
    val host: String? = config?.mqttHost
    val port: Int = config?.mqttPort ?: 1883
    val username: String = config?.mqttUsername ?: ""
    val password: String = config?.mqttPassword ?: ""
}
