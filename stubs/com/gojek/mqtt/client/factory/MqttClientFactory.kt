// Replacement for Gojek Courier's MqttClientFactory: makes a client that runs on Eclipse Paho.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.PahoMqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration

object MqttClientFactory {
    @JvmStatic
    fun create(context: Context, mqttConfiguration: MqttV3Configuration): MqttClient =
        PahoMqttClient(context, mqttConfiguration)
}
