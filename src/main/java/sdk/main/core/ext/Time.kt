package sdk.main.core.ext

import sdk.main.core.UtilsTime

/** The SDK's clock in milliseconds, as screens measure the time spent on them. */
internal fun getNowMs(): Long = UtilsTime.currentTimestampMs()
