/*
 * Runs a background job that shows push messages pulled from an MQTT inbox. doWork starts a
 * separate thread and reports success at once. That thread first replays one cached message, then
 * connects an MQTT client and subscribes to a topic built from the app key and the user or device
 * id. Every cached or received message goes through displayMessage, which either shows it or
 * caches it with an expiry. The shared flag messageDisplayedInThisSession makes later messages in
 * the same run go to the cache once one has been shown.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.mqtt.pingsender.MqttPingSender
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

internal class PushAmpWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Ping sender built from the WorkManager ping-sender library and handed to the MQTT client
     * configuration below.
     */
    private val pingSender: MqttPingSender = WorkPingSenderFactory.createMqttPingSender(applicationContext, WorkManagerPingSenderConfig(100))
    var threadIsRunning = false
    private lateinit var workerThread: Thread
    private lateinit var mqttClient: MqttClient
    /**
     * Reset when the worker thread begins; together with ttl it marks the 180-second window that
     * the event handler reports on.
     */
    private var startTimeMark: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
    val ttl: Duration = 180.toDuration(DurationUnit.SECONDS)

    /**
     * Only logs each MQTT event with the thread id and window state; it changes no state.
     */
    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            // End of the 180-second window; hasPassedNow is only logged, and nothing here stops
            // the client.
            val endTime = startTimeMark + ttl

            CoreInternal.sharedInstance()
                ?.L
                ?.i("[PUSH_AMP] WORKER Connection: Received event: $mqttEvent")
            CoreInternal.sharedInstance()
                ?.L
                ?.i(
                    "[PUSH_AMP] WORKER Thread id : ${workerThread.id} " +
                            "should i going to sleep? ${endTime.hasPassedNow()}. " +
                            "am i stop working? $threadIsRunning"
                )
        }
    }

    /**
     * Returns true when the current hour is inside the do-not-disturb span. Messages may show only
     * when dndFrom + 1 <= hour < dndTo: with from 8 and to 22, hour 10 is allowed, while hour 8 or
     * 22 counts as DND. A missing or non-Int config value throws and is treated as DND, so nothing
     * is shown.
     */
    private fun isInDND(): Boolean {
        return try {
            // read the DND hours from config
            val dndFrom = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDFrom") as Int
            val dndTo = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDTo") as Int
            // HOUR_OF_DAY runs 0 to 23 in the device's default time zone.
            val hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

            CoreInternal.sharedInstance()?.L?.d(
                "[PUSH_AMP] DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hours, " +
                        "DND APPLIED? ${!(dndFrom + 1 <= hours && hours < dndTo)}"
            )

            // check if DnD is applied in current hour
            (dndFrom + 1 <= hours && hours < dndTo).not()
        } catch (e: Exception) {
            // if the DND config cannot be read, DND is treated as applied
            true
        }
    }

    fun displayMessage(
        data: Map<String, String>,
        timeToLive: Any?,
        messageDisplayedInThisSession: Boolean,
        app: Context
    ): Boolean {
        // If a message was already shown this run, or the hour is in DND, the message is cached
        // instead of shown, and false tells the caller nothing was displayed.
        if (messageDisplayedInThisSession || isInDND()) {
            // save message to local storage
            val cal = Calendar.getInstance()
            cal.time = Date()
            try {
                // With no TTL the message expires in 28 days. Otherwise the TTL is read as seconds
                // in a Double, so 3600.0 means one hour from now.
                if (timeToLive == null) {
                    cal.add(Calendar.DAY_OF_MONTH, 28)
                } else {
                    // A TTL that is not a Double makes the cast throw, which falls back to 28
                    // days.
                    cal.add(Calendar.SECOND, (timeToLive as Double).toInt())
                }
            } catch (e: Exception) {
                //  if we have issue with TTL data, we will cached the message for 28 days
                cal.add(Calendar.DAY_OF_MONTH, 28)
            }

            // Data without an "id" yields null here, and that null is what gets handed to the
            // cache.
            val cachePushMessage = data["id"]?.let { PushAmpCacheMessage(it, false, cal.time, data) }
            SharedPref.addCachedPushMessage(cachePushMessage, app, false)
            return false
        }
        // The app's own icon is the default; the meta-data entry overrides it, and any failure,
        // including absent meta-data, keeps the default.
        var icon = app.applicationInfo.icon
        try {
            val appInfo = app.packageManager.getApplicationInfo(
                app.packageName,
                PackageManager.GET_META_DATA
            )
            val metaData = appInfo.metaData
            icon = metaData.getInt(PushHandler.DEFAULT_PUSH_ICON_META, app.applicationInfo.icon)
        } catch (ignored: Exception) {
        }

        // The proxy's result becomes the return value, which callers fold into the session flag.
        // The latest saved channel is used, or the default channel if none is saved.
        return CoreProxy.displayMessage(
            app,
            data,
            SharedPref.getLatestPushChannel(app) ?: PushHandler.DEFAULT_CHANNEL,
            icon,
            null
        )
    }

    /**
     * Returns success right after starting the thread, so WorkManager treats the job as finished
     * while the MQTT client keeps running.
     */
    override fun doWork(): Result {
        val app = applicationContext
        var messageDisplayedInThisSession = false
        CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER is starting")

        workerThread = Thread {
            try {
                // Restarts the 180-second window when the thread actually begins.
                startTimeMark = TimeSource.Monotonic.markNow()
                CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER check with backend")
                // send the unsent one

                val cachedMessage = SharedPref.getACachedPushMessage(app)
                // Only one cached message is replayed per run, and it is passed with no TTL, so if
                // it is cached again it expires in 28 days.
                cachedMessage?.data?.apply {
                    messageDisplayedInThisSession = displayMessage(
                        this,
                        null,
                        messageDisplayedInThisSession,
                        app
                    )
                }

                val userId = CoreInternal.sharedInstance()?.userId
                val deviceId = CoreInternal.sharedInstance()?.deviceID
                val mqttConfig = MqttConfig()
                // The user id takes precedence over the device id; the U or A prefix tells them
                // apart in the topic.
                val subscribeAs = when {
                    userId != null -> "U$userId"
                    deviceId != null -> "A$deviceId"
                    else -> null
                }
                val appKey = CoreInternal.sharedInstance()?.config?.appKey
                // Folds the decoded key bytes into a Long in big-endian order: bytes 0x01 0x02
                // give 258. With more than 8 bytes, only the last 8 count, because shl drops the
                // higher ones.
                val appKeyBytes = Base64.decode(appKey, Base64.DEFAULT)
                var decoded = 0L
                for (i in appKeyBytes.indices) {
                    decoded = decoded shl 8
                    decoded += (appKeyBytes[i].toLong() and 0x000000FF) // using "and" to handle negative values
                }

                // Without an app key or a device id nothing connects. A set deviceId means
                // subscribeAs is never null, so the topic always carries a U or A id.
                if (appKey != null && deviceId != null) {
                    val clientId = "ANDROID_${decoded}_$deviceId"
                    val topic = "IN_BOX/${decoded}/${subscribeAs}"
                    // subscribe pushAmp topic
                    val v3Configuration = MqttV3Configuration(
                        logger = MqttAndroidLogger,
                        authenticator = object : Authenticator {
                            // Each authentication copies the options and sets the configured
                            // password again, whatever forceRefresh is.
                            override fun authenticate(
                                connectOptions: MqttConnectOptions,
                                forceRefresh: Boolean
                            ): MqttConnectOptions {
                                return connectOptions.newBuilder()
                                    .password(mqttConfig.password).build()
                            }
                        },
                        eventHandler = eventHandler,
                        pingSender = pingSender,
                        interceptors = listOf(),
                        persistenceOptions = PersistenceOptions.PahoPersistenceOptions(
                            maxInflight = 100,
                            isPersistenceEnabled = false
                        )
                    )
                    mqttClient = MqttClientFactory.create(app, v3Configuration)

                    // Port 8883 selects ssl and any other port tcp. cleanSession false asks the
                    // broker to keep the session between connections, and keep-alive is 30
                    // seconds.
                    mqttClient.connect(
                        MqttConnectOptions.Builder()
                            .serverUris(
                                listOf(
                                    ServerUri(
                                        mqttConfig.host ?: "",
                                        mqttConfig.port,
                                        if (mqttConfig.port == 8883) "ssl" else "tcp"
                                    )
                                )
                            ).clientId(clientId).userName(mqttConfig.username)
                            .password(mqttConfig.password).cleanSession(false)
                            .keepAlive(KeepAlive(30))
                            .build()
                    )
                    CoreInternal.sharedInstance()?.L?.i("[PUSH_AMP] Worker subscribe  TOPIC: $topic with deviceId $clientId")
                    // QoS 2 requests exactly-once delivery for inbox messages.
                    mqttClient.subscribe(topic to QoS.TWO)
                    // Runs once per message on the topic. Any parse or cast failure is caught and
                    // only logged, so one bad message does not stop later ones.
                    mqttClient.addMessageListener(topic, object : MessageListener {
                        override fun onMessageReceived(mqttMessage: MqttMessage) {
                            try {
                                val payload = (mqttMessage.message as Message.Bytes).value.toString(Charsets.UTF_8)
                                val mapType = object : TypeToken<Map<String?, Any?>?>() {}.type
                                // Gson turns JSON numbers in an untyped map into Double, which is
                                // why displayMessage casts the TTL to Double.
                                val map: Map<String, Any?> = Gson().fromJson(payload, mapType)
                                val data = map["data"] as MutableMap<String, String>
                                val timeToLive = map["time_to_live"]
                                CoreInternal.sharedInstance().L.d("[PUSH_AMP] received an inbox message with payload: $payload")
                                // Messages without an id are dropped after their payload is
                                // logged.
                                data["id"] ?: return@onMessageReceived

                                // set flag when a message is displayed
                                messageDisplayedInThisSession = displayMessage(data,
                                    timeToLive, messageDisplayedInThisSession, app) || messageDisplayedInThisSession
                                // The flag is OR-ed, so it stays true once any message has been
                                // shown; the log reports that flag, not whether this message was
                                // shown.
                                CoreInternal.sharedInstance().L.sendLog("[PUSH_AMP] displayed a message ($messageDisplayedInThisSession) with id: ${data["id"]}")
                            } catch (e: Exception) {
                                CoreInternal.sharedInstance().L.e("[PUSH_AMP] parsing message failed: ${e.message}")
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                CoreInternal.sharedInstance().L.e("[PUSH_AMP] the whole things goes wrong" + e.message)
            }
        }
        // threadIsRunning turns true only after start, so the thread may already be running while
        // the flag is still false.
        workerThread.start()
        threadIsRunning = true
        CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER Thread started ${workerThread.id}")
        return Result.success()
    }
}
