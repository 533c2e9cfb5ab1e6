// Replacement for Gojek Courier's MQTT v3 configuration and its Android logger.
package com.gojek.mqtt.client.config.v3

import android.util.Log
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.pingsender.MqttPingSender

interface ILogger {
    fun e(tag: String, msg: String)
}

object MqttAndroidLogger : ILogger {
    override fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

/**
 * The client here never reads pingSender or interceptors; Courier uses both.
 */
class MqttV3Configuration(
    val logger: ILogger? = null,
    val authenticator: Authenticator,
    val eventHandler: EventHandler,
    val pingSender: MqttPingSender,
    val interceptors: List<Any> = emptyList(),
    val persistenceOptions: PersistenceOptions = PersistenceOptions.PahoPersistenceOptions()
)
