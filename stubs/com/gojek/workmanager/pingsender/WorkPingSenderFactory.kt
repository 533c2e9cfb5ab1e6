// Replacement for Gojek Courier's WorkManager ping sender: Paho pings by itself, so the sender
// only carries the configured timeout.
package com.gojek.workmanager.pingsender

import android.content.Context
import com.gojek.mqtt.pingsender.MqttPingSender

class WorkManagerPingSenderConfig(val timeoutSeconds: Long = 30)

object WorkPingSenderFactory {
    @JvmStatic
    fun createMqttPingSender(context: Context, config: WorkManagerPingSenderConfig): MqttPingSender =
        object : MqttPingSender {
            override val timeoutSeconds = config.timeoutSeconds
        }
}
