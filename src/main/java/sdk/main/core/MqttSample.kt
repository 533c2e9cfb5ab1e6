/*
 * Connects one MQTT client when constructed and turns each message on the "test" topic into a
 * cached push message and a posted notification. The init block puts an authenticator, a ping
 * sender from the WorkManager factory and the event handler into a V3 configuration. It then
 * creates the client, connects, subscribes, and adds the topic listener last. Each payload is read
 * as a JSON object: its "data" object holds the notification fields, and its optional
 * "time_to_live" sets when the cached copy expires.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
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
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date

class MqttSample(app: Context) {

    /**
     * Receives the client's connection events and only passes each one, tagged as dynamic config,
     * to the core instance's L.
     */
    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            CoreInternal.sharedInstance()?.L?.i("[DYNAMIC_CONFIG] Connection: Received event: $mqttEvent")
        }
    }
    init {
        val authenticator = object : Authenticator {
            override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions {
                // The client calls this for its connect options; it rebuilds them with the
                // password set and does not look at forceRefresh.
                return connectOptions.newBuilder().password("").build()
            }
        }

        val pingSender = WorkPingSenderFactory.createMqttPingSender(
            app,
            WorkManagerPingSenderConfig()
        )

        val connectionConfiguration = MqttV3Configuration(
            authenticator = authenticator,
            eventHandler = eventHandler,
            pingSender = pingSender,

            )
        val client = MqttClientFactory.create(
            app,
            connectionConfiguration
        )
        // cleanSession(false) asks the broker to keep this client id's session and subscriptions
        // across reconnects, as MQTT defines it.
        client.connect(
            MqttConnectOptions.Builder()
                .serverUris(listOf(ServerUri("mqtt-broker.example", 1883, "tcp")))
                .clientId("clientId")
                .userName("username")
                .password("")
                .cleanSession(false)
                .keepAlive(KeepAlive(30))
                .build())
        client.subscribe("test" to QoS.TWO)

        client.addMessageListener("test", object : MessageListener {
            override fun onMessageReceived(mqttMessage: MqttMessage) {
                try {
                // A payload that is not Message.Bytes, is not a JSON object, or has no "data"
                // object throws here or just below and lands in the outer catch, so that message
                // is neither cached nor shown.
                val payload = String((mqttMessage.message as Message.Bytes).value)
                val mapType = object : TypeToken<Map<String?, Any?>?>() {}.type
                val map = Gson().fromJson<Map<String?, Any?>>(payload, mapType)

                val data = map["data"] as MutableMap<String, String>
                // cache the message until its time_to_live (seconds) passes, 28 days by default
                val calendar=Calendar.getInstance()
                calendar.time= Date()
                try {
                    // Gson reads JSON numbers in an untyped map as Double, hence the cast. A ttl
                    // of 3600 becomes 3600.0 and puts the expiry one hour ahead, while a string
                    // fails the cast and falls back to 28 days.
                    val ttl = map["time_to_live"]
                    if (ttl == null) {
                        calendar.add(Calendar.DATE, 28)
                    } else {
                        calendar.add(Calendar.SECOND, (ttl as Double).toInt())
                    }
                } catch (e: Exception) {
                    calendar.add(Calendar.DATE, 28)
                }
                // With no "id" in data, message is null and addCachedPushMessage ignores it, but
                // the notification below is still posted.
                val message = data["id"]?.let { PushAmpCacheMessage(it, false, calendar.time, data) }
                // Cached as not shown; an id already cached as shown keeps that state.
                SharedPref.addCachedPushMessage(message, app, false)

                var icon = app.applicationInfo.icon
                try {
                    val appInfo: ApplicationInfo = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                    val metaData: Bundle? = appInfo.metaData
                    // The manifest meta-data under DEFAULT_PUSH_ICON_META overrides the app icon;
                    // with no meta-data bundle or no such key, the app icon stays.
                    icon = metaData?.getInt(PushHandler.DEFAULT_PUSH_ICON_META, app.applicationInfo.icon) ?: icon
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                // Uses the channel that PushHandler.displayMessage stored last, else
                // DEFAULT_CHANNEL, with no target intent.
                CoreProxy.displayMessage(app, data, SharedPref.getLatestPushChannel(app) ?: PushHandler.DEFAULT_CHANNEL, icon, null)
                System.out.println("Double - $map")

                CoreInternal.sharedInstance().L.d("getting dynamic config " + map)

                } catch (e: java.lang.Exception){
                    CoreInternal.sharedInstance().L.d(e.toString())
                }
            }
        })
    }
}
