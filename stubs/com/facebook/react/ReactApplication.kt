// Stand-in for React Native's ReactApplication: the Application that owns the host.
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}
