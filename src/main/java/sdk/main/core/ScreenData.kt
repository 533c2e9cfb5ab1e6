/*
 * Holds per-screen tracking state: time spent, last check time, lifecycle state and an order
 * number.
 */
package sdk.main.core

import androidx.lifecycle.Lifecycle
import sdk.main.core.ext.getNowMs

/**
 * Without an explicit count, each instance takes the current screenDataCounter value and then
 * increments it.
 */
internal data class ScreenData(
    var timeSpentOn: Double = 0.0,
    var lastTimeCheck: Long = getNowMs(),
    var state: Lifecycle.State = Lifecycle.State.INITIALIZED,
    var count: Int = screenDataCounter++,
    var screenData: Map<String, Any?>? = null
) {
    /**
     * Leaves screenData out of the text.
     */
    override fun toString(): String {
        return "ScreenData(timeSpentOn=$timeSpentOn, lastTimeCheck=$lastTimeCheck, state=$state, count=$count)"
    }
}
