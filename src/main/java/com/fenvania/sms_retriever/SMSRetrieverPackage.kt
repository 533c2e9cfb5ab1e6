package com.fenvania.sms_retriever

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Gives the React Native host the SMS retriever module.
 */
class SMSRetrieverPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(SMSRetrieverModule(reactContext))
}
