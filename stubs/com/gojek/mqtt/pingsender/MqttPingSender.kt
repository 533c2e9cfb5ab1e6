// Replacement for Gojek Courier's ping sender type. Paho sends the keep-alive pings itself, so
// this only carries the ping timeout.
package com.gojek.mqtt.pingsender

interface MqttPingSender {
    val timeoutSeconds: Long
}
