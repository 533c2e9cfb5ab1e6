// Replacement for Gojek Courier's connection models: the broker address, keep-alive and connect
// options that the client hands on to Paho.
package com.gojek.mqtt.model

data class ServerUri(val host: String, val port: Int, val scheme: String = "tcp") {
    override fun toString(): String = "$scheme://$host:$port"
}

data class KeepAlive(val timeSeconds: Int)

/**
 * Keeps only broker addresses, client id, credentials, clean session and keep-alive; Courier's
 * options also carry more, such as protocol version and read timeout.
 */
class MqttConnectOptions private constructor(builder: Builder) {
    val serverUris: List<ServerUri> = builder.serverUris
    val clientId: String = builder.clientId
    val username: String = builder.username
    val password: String = builder.password
    val isCleanSession: Boolean = builder.cleanSession
    val keepAlive: KeepAlive = builder.keepAlive

    fun newBuilder(): Builder = Builder(this)

    class Builder() {
        internal var serverUris: List<ServerUri> = emptyList()
        internal var clientId = ""
        internal var username = ""
        internal var password = ""
        internal var cleanSession = false
        internal var keepAlive = KeepAlive(60)

        internal constructor(options: MqttConnectOptions) : this() {
            serverUris = options.serverUris
            clientId = options.clientId
            username = options.username
            password = options.password
            cleanSession = options.isCleanSession
            keepAlive = options.keepAlive
        }

        fun serverUris(serverUris: List<ServerUri>) = apply { this.serverUris = serverUris }
        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun userName(username: String) = apply { this.username = username }
        fun password(password: String) = apply { this.password = password }
        fun cleanSession(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun keepAlive(keepAlive: KeepAlive) = apply { this.keepAlive = keepAlive }
        fun build() = MqttConnectOptions(this)
    }
}
