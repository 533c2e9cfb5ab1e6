/*
 * Keeps one MQTT connection for in-app messages, tied to activity focus. onActivityResume connects
 * only when init has supplied a context and initIAM has been called, and onActivityPaused
 * disconnects and forgets the topic. The topic is derived from the app key and the current user or
 * device id. While connected, moveSubscription switches to a new topic when that identity changes.
 * Incoming payloads are decoded as UTF-8 text and passed to the in-app module. State changes are
 * synchronized on the object, so connecting, disconnecting and switching topics do not interleave.
 */
package sdk.main.core

import android.content.Context
import android.util.Base64
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

/**
 * The in-app channel over MQTT: while an activity is resumed it is connected to the broker of
 * MqttConfig and subscribed to IN_APP/<product id>/<U user id or A device id>; each payload goes
 * to ModuleIAM.updateMessages. A new user or device id moves the subscription.
 */
internal object MqttController {
    private var context: Context? = null
    private var iamEnabled = false
    private var client: MqttClient? = null
    private var topic: String? = null

    private val listener = object : MessageListener {
        override fun onMessageReceived(mqttMessage: MqttMessage) {
            // The payload bytes are read as UTF-8 text, which is the String that updateMessages
            // takes.
            val payload = (mqttMessage.message as Message.Bytes).value.toString(Charsets.UTF_8)
            CoreInternal.sharedInstance().L.d("[MqttController] in-app messages received on ${mqttMessage.topic}")
            CoreInternal.sharedInstance().moduleIAM.updateMessages(payload)
        }
    }

    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            CoreInternal.sharedInstance().L.i("[MqttController] $mqttEvent")
        }
    }

    @Synchronized
    fun init(context: Context) {
        // Any existing client is disconnected first, so a connection made under the old context
        // does not outlive it.
        onActivityPaused()
        this.context = context
    }

    @Synchronized
    fun initIAM() {
        iamEnabled = true
    }

    @Synchronized
    fun onActivityResume() {
        val context = context ?: return
        // A non-null client means a connection is already open, so resuming another activity does
        // not reconnect.
        if (!iamEnabled || client != null) return
        // Without a user or device id, or without an app key, no connection is made.
        val newTopic = topicFor() ?: return
        val mqttConfig = MqttConfig()
        val newClient = MqttClientFactory.create(
            context, MqttV3Configuration(
                authenticator = object : Authenticator {
                    // Every authentication, including a forced refresh, reapplies the password
                    // taken from the settings at connect time.
                    override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean) =
                        connectOptions.newBuilder().password(mqttConfig.password).build()
                },
                eventHandler = eventHandler,
                pingSender = WorkPingSenderFactory.createMqttPingSender(context, WorkManagerPingSenderConfig())
            )
        )
        // Port 8883 selects "ssl" and any other port selects "tcp", so the default 1883 is plain
        // TCP. The client id embeds the device id, and the session is clean, so the broker keeps
        // no subscriptions between connections.
        newClient.connect(
            MqttConnectOptions.Builder()
                .serverUris(listOf(ServerUri(mqttConfig.host ?: "", mqttConfig.port, if (mqttConfig.port == 8883) "ssl" else "tcp")))
                .clientId("ANDROID_IAM_${CoreInternal.sharedInstance().deviceID}")
                .userName(mqttConfig.username)
                .password(mqttConfig.password)
                .cleanSession(true)
                .keepAlive(KeepAlive(30))
                .build()
        )
        client = newClient
        subscribe(newClient, newTopic)
    }

    @Synchronized
    fun onActivityPaused() {
        client?.disconnect()
        client = null
        topic = null
    }

    fun updateUserId(userId: String?) = moveSubscription()

    fun updateDeviceId(deviceId: String?) = moveSubscription()

    @Synchronized
    private fun moveSubscription() {
        val current = client ?: return
        val newTopic = topicFor()
        // An unchanged topic needs no work. A null new topic while connected drops the old
        // subscription and leaves none.
        if (newTopic == topic) return
        topic?.let { current.unsubscribe(it) }
        topic = null
        newTopic?.let { subscribe(current, it) }
    }

    private fun subscribe(client: MqttClient, newTopic: String) {
        client.subscribe(newTopic to QoS.ONE)
        client.addMessageListener(newTopic, listener)
        topic = newTopic
    }

    private fun topicFor(): String? {
        val core = CoreInternal.sharedInstance()
        // The user id wins over the device id. For example, user "42" gives U42; with no user,
        // device "abc" gives Aabc.
        val subscriber = core.userId?.let { "U$it" } ?: core.deviceID?.let { "A$it" } ?: return null
        var productId = 0L
        // The app key is Base64-decoded, and its bytes are read as a big-endian unsigned number.
        // For example, bytes 0x01 0x02 give 258. The mask with 0xFF turns a byte of -1 into 255.
        for (byte in Base64.decode(core.config?.appKey ?: return null, Base64.DEFAULT)) {
            productId = (productId shl 8) + (byte.toLong() and 0xFF)
        }
        return "IN_APP/$productId/$subscriber"
    }
}
