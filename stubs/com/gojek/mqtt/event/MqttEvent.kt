// Replacement for Gojek Courier's connection events and their handler.
package com.gojek.mqtt.event

/**
 * Five events here; Courier's MqttEvent defines many more.
 */
sealed class MqttEvent {
    data class MqttConnectSuccessEvent(val serverUri: String) : MqttEvent()
    data class MqttConnectFailureEvent(val serverUri: String, val reason: String?) : MqttEvent()
    data class MqttConnectionLostEvent(val reason: String?) : MqttEvent()
    data class MqttSubscribeSuccessEvent(val topic: String) : MqttEvent()
    data class MqttSubscribeFailureEvent(val topic: String, val reason: String?) : MqttEvent()
}

interface EventHandler {
    fun onEvent(mqttEvent: MqttEvent)
}
