package sdk.main.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import sdk.main.core.ext.getNowMs

/** Advances for each ScreenData made without an explicit count. */
internal var screenDataCounter = 0

/**
 * Tracks screens for in-app messages and decides when the next held message is shown. Each
 * screen has one ScreenData. With auto-tracking, activities (and the fragments of a
 * FragmentActivity) are screens by class name; otherwise customNavigatedTo names them. When the
 * current screen changes, when messages are processed and when an event is raised, the next held
 * message goes to ModuleIAM.displayProperMessage on the main thread; the display shows one at a
 * time.
 */
internal class ModuleIAMFlows(private val moduleIAM: ModuleIAM, context: Context) {
    val screens = HashMap<String, ScreenData>()
    private var currentScreen: String? = null
    private val mainHandler = Handler(context.mainLooper)
    private val config: Config get() = moduleIAM._int.config_
    private val autoTracking: Boolean get() = config.inAppMessagingActivityAndFragmentAutoTracking

    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            navigatedTo(screenName(f))
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            paused(screenName(f))
        }
    }

    fun customNavigatedTo(name: String) = customNavigatedTo(name, null)

    fun customNavigatedTo(name: String, data: Map<String, Any?>?) {
        currentScreen?.takeIf { it != name }?.let { screens[it]?.state = Lifecycle.State.CREATED }
        data?.let { updateScreenData(name, it) }
        navigatedTo(name)
    }

    fun updateScreenData(screenName: String, data: Map<String, Any?>) {
        val screen = screen(screenName)
        screen.screenData = (screen.screenData ?: emptyMap()) + data
    }

    fun updateScreenData(activity: Activity, data: Map<String, Any?>) = updateScreenData(screenName(activity), data)

    fun updateScreenData(fragment: Fragment, data: Map<String, Any?>) = updateScreenData(screenName(fragment), data)

    fun processMessages() = showNextMessage()

    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!autoTracking) return
        screen(screenName(activity)).state = Lifecycle.State.CREATED
        (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
    }

    fun onActivityStarted(activity: Activity) {
        if (autoTracking) screen(screenName(activity)).state = Lifecycle.State.STARTED
    }

    fun onActivityResumed(activity: Activity) {
        if (autoTracking) navigatedTo(screenName(activity))
    }

    fun onActivityPaused(activity: Activity) {
        if (autoTracking) paused(screenName(activity))
    }

    fun onActivityStopped(activity: Activity) {
        if (autoTracking) screen(screenName(activity)).state = Lifecycle.State.CREATED
    }

    /** Screens are kept by this module, not in the activity's state, so there is nothing to save. */
    fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
    }

    fun onActivityDestroyed(activity: Activity) {
        if (!autoTracking) return
        screen(screenName(activity)).state = Lifecycle.State.DESTROYED
        (activity as? FragmentActivity)?.supportFragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
    }

    fun onEventRaised(
        key: String?, segmentation: Map<String, Any?>?, userDetails: UserDetails?,
        eventTime: UtilsTime.Instant?, isDuplicate: Boolean, isTemporaryId: Boolean
    ) = showNextMessage()

    private fun screen(name: String): ScreenData = screens.getOrPut(name) { ScreenData(count = 0) }

    private fun screenName(screen: Any): String =
        if (config.autoTrackingUseShortName) screen.javaClass.simpleName else screen.javaClass.name

    private fun navigatedTo(name: String) {
        stopClock()
        val screen = screen(name)
        screen.count++
        screen.state = Lifecycle.State.RESUMED
        screen.lastTimeCheck = getNowMs()
        currentScreen = name
        moduleIAM.L.d("[ModuleIAMFlows] navigated to $name: $screen")
        showNextMessage()
    }

    private fun paused(name: String) {
        screen(name).state = Lifecycle.State.STARTED
        if (currentScreen == name) stopClock()
    }

    /** Adds the time since the current screen became current to its time spent. */
    private fun stopClock() {
        val screen = currentScreen?.let { screens[it] } ?: return
        val now = getNowMs()
        screen.timeSpentOn += (now - screen.lastTimeCheck) / 1000.0
        screen.lastTimeCheck = now
        currentScreen = null
    }

    /** Hands the next held, unexpired message (by id) to the display, on the main thread. */
    private fun showNextMessage() {
        mainHandler.post {
            try {
                val now = getNowMs()
                val next = synchronized(moduleIAM) {
                    moduleIAM.parsedMessages.values
                        .filter { it.endDate == null || it.endDate!!.time > now }
                        .minByOrNull { it.id ?: "" }
                } ?: return@post
                moduleIAM.displayProperMessage(moduleIAM.buildMessage(next))
            } catch (e: Exception) {
                moduleIAM.L.e("[ModuleIAMFlows] showing the next message failed: ${e.message}")
            }
        }
    }
}
