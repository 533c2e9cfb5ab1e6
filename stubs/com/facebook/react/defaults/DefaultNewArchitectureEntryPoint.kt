// Stand-in for React Native's DefaultNewArchitectureEntryPoint. Nothing loads the new architecture
// here (BuildConfig declares none), so the new renderer stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = false
}
