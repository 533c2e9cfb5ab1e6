package com.fenvania.sms_retriever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.api.phone.SmsRetriever

class SMSRetrieverModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Stays null until setSMSReceivedListener runs, so messages that arrive before then are dropped.
   * A React Native callback may be invoked only once, so the listener clears itself when it hands
   * on a message; JavaScript sets a new one for the next SMS.
   */
  private var smsReceivedListener: ((String?) -> Unit)? = null

  private fun registerSMSReceiver() {
    try {
      val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
      // Apps targeting 34 on Android 34 or later must pass an export flag when registering at
      // runtime. The receiver is exported because Play services sends the broadcast, and
      // SEND_PERMISSION limits who can send it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
          reactContext.applicationInfo!!.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        reactContext.registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
      } else {
        reactContext.registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private val smsBroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent != null) {
        try {
          if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
            // The listener, while set, gets null when the message extra is absent.
            val message = intent.extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
            smsReceivedListener?.invoke(message)
            // Restart listener for potential next SMS
            initSMSListener()
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }
  }

  private fun initSMSListener() {
    try {
      val client = SmsRetriever.getClient(reactContext)
      val task = client.startSmsRetriever()
      
      task.addOnSuccessListener {
        // SMS retriever started successfully
      }
      
      task.addOnFailureListener { e ->
        e.printStackTrace()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun unregisterSMSReceiver() {
    try {
      // This throws if the receiver was never registered, for example when removeSMSListener runs
      // before startSMSListener; the catch absorbs that.
      reactContext.unregisterReceiver(smsBroadcastReceiver)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @ReactMethod
  fun startSMSListener() {
    try {
      registerSMSReceiver()
      initSMSListener()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @ReactMethod
  fun setSMSReceivedListener(callback: Callback) {
    try {
      smsReceivedListener = { message ->
        smsReceivedListener = null
        callback.invoke(message)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @ReactMethod
  fun removeSMSListener() {
    try {
      unregisterSMSReceiver()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * JavaScript looks the module up by this name, so renaming it breaks those lookups.
   */
  override fun getName(): String {
    return "SMSRetrieverModule"
  }
}
