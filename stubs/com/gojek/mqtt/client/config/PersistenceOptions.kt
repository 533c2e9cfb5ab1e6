// Replacement for Gojek Courier's persistence options, handed on to Paho.
package com.gojek.mqtt.client.config

sealed class PersistenceOptions {
    data class PahoPersistenceOptions(
        val maxInflight: Int = 1000,
        val isPersistenceEnabled: Boolean = false
    ) : PersistenceOptions()
}
