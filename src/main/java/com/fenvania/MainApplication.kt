/*
 * Wires the app at process start. The React Native host exposes only the SMS retriever package,
 * and it enables developer support in debug builds alone. WorkManager takes its configuration from
 * this class through Configuration.Provider. onCreate sets up the SDK core from resource values
 * before it starts the SDK's FCM notification service.
 */
package com.fenvania

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.fenvania.sms_retriever.SMSRetrieverPackage
import sdk.main.core.Config
import sdk.main.core.CoreProxy

/**
 * The React Native host with the app's packages; onCreate sets the SDK going with the settings of
 * res/values/settings.xml. WorkManager initializes on demand with its default configuration.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val workManagerConfiguration: Configuration = Configuration.Builder().build()

  override val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(SMSRetrieverPackage())

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG
      }

  override fun onCreate() {
    super.onCreate()
    // Logging follows the debug flag, so release builds print nothing through the SDK log. The app
    // key, server URL and MQTT host come from string resources. The port comes from an integer
    // resource and replaces Config's default of 1883.
    CoreProxy.init(Config().apply {
      context = this@MainApplication
      application = this@MainApplication
      appKey = getString(R.string.sdk_app_key)
      serverURL = getString(R.string.sdk_server_url)
      enableLogging = BuildConfig.DEBUG
      enableInAppMessaging = true
      inAppMessagingActivityAndFragmentAutoTracking = true
      mqttHost = getString(R.string.sdk_mqtt_host)
      mqttPort = resources.getInteger(R.integer.sdk_mqtt_port)
    })
    CoreProxy.initNotificationService(this, CoreProxy.MessagingProvider.FCM)
  }
}
