// Replacement for Gojek Courier's MqttClient (Courier is not served). It hands the protocol on to
// Eclipse Paho: connect with the Authenticator's options, subscriptions made once connected (and
// again after a reconnect), each message of a topic to that topic's MessageListeners as
// Message.Bytes, and connection events to the EventHandler.
package com.gojek.mqtt.client

import android.content.Context
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage

/**
 * Has no send or reconnect, which Courier's MqttClient offers, so nothing here publishes messages
 * or forces a new connection.
 */
interface MqttClient {
    fun connect(connectOptions: MqttConnectOptions)
    fun disconnect()
    fun subscribe(vararg topics: Pair<String, QoS>)
    fun unsubscribe(vararg topics: String)
    fun addMessageListener(topic: String, listener: MessageListener)
}

internal class PahoMqttClient(
    private val context: Context,
    private val configuration: MqttV3Configuration
) : MqttClient {
    private var client: MqttAsyncClient? = null
    private val subscriptions = ConcurrentHashMap<String, QoS>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<MessageListener>>()

    private val callback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectSuccessEvent(serverURI))
            subscriptions.forEach { (topic, qos) -> subscribeNow(topic, qos) }
        }

        override fun connectionLost(cause: Throwable?) {
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectionLostEvent(cause?.message))
        }

        override fun messageArrived(topic: String, message: PahoMessage) {
            val received = MqttMessage(topic, Message.Bytes(message.payload))
            listeners[topic]?.forEach { it.onMessageReceived(received) }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    }

    @Synchronized
    override fun connect(connectOptions: MqttConnectOptions) {
        val options = configuration.authenticator.authenticate(connectOptions, false)
        val serverUri = options.serverUris.first().toString()
        val paho = (configuration.persistenceOptions as? PersistenceOptions.PahoPersistenceOptions)
        val persistence = if (paho?.isPersistenceEnabled == true)
            MqttDefaultFilePersistence(context.filesDir.path) else MemoryPersistence()
        try {
            val newClient = MqttAsyncClient(serverUri, options.clientId, persistence)
            newClient.setCallback(callback)
            client = newClient
            val pahoOptions = PahoConnectOptions().apply {
                if (options.username.isNotEmpty()) userName = options.username
                password = options.password.toCharArray()
                isCleanSession = options.isCleanSession
                keepAliveInterval = options.keepAlive.timeSeconds
                if (paho != null) maxInflight = paho.maxInflight
                // Reconnects and keep-alive pings are left to Paho here, with automatic reconnect
                // on for each connection; Courier runs its own retry policy and pings through the
                // configured ping sender.
                isAutomaticReconnect = true
            }
            newClient.connect(pahoOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {}

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    configuration.eventHandler.onEvent(MqttEvent.MqttConnectFailureEvent(serverUri, exception?.message))
                }
            })
        } catch (e: Exception) {
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectFailureEvent(serverUri, e.message))
        }
    }

    @Synchronized
    override fun disconnect() {
        val current = client ?: return
        client = null
        try {
            if (current.isConnected) current.disconnect().waitForCompletion()
            current.close()
        } catch (e: Exception) {
            configuration.logger?.e("Courier", "disconnect failed: ${e.message}")
        }
    }

    override fun subscribe(vararg topics: Pair<String, QoS>) {
        topics.forEach { (topic, qos) ->
            subscriptions[topic] = qos
            subscribeNow(topic, qos)
        }
    }

    override fun unsubscribe(vararg topics: String) {
        topics.forEach { topic ->
            subscriptions.remove(topic)
            listeners.remove(topic)
            try {
                client?.takeIf { it.isConnected }?.unsubscribe(topic)
            } catch (e: Exception) {
                configuration.logger?.e("Courier", "unsubscribe $topic failed: ${e.message}")
            }
        }
    }

    override fun addMessageListener(topic: String, listener: MessageListener) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    private fun subscribeNow(topic: String, qos: QoS) {
        val current = client
        if (current == null || !current.isConnected) return
        try {
            current.subscribe(topic, qos.value, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    configuration.eventHandler.onEvent(MqttEvent.MqttSubscribeSuccessEvent(topic))
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    configuration.eventHandler.onEvent(MqttEvent.MqttSubscribeFailureEvent(topic, exception?.message))
                }
            })
        } catch (e: Exception) {
            configuration.eventHandler.onEvent(MqttEvent.MqttSubscribeFailureEvent(topic, e.message))
        }
    }
}
