package com.fenvania

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * The delegate takes mainComponentName, so that string must match the JavaScript registration;
 * fabricEnabled selects whether the new renderer is used.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "fenvania"

  /**
   * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate]
   * configured with [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
