/*
 * Holds a cached push message: its id, a shown flag, an optional string payload and an expiry date
 * that defaults to 28 days after creation; Gson maps the fields to the given JSON keys.
 */
package sdk.main.core

import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date

data class PushAmpCacheMessage(
    @SerializedName("id") var id: String? = null,
    @SerializedName("showed") var showed: Boolean = false,
    @SerializedName("expDate") var expDate: Date = getAfterTTL(Date()),
    @SerializedName("data") var data: Map<String, String>?
){

    constructor(id: String, showed: Boolean, data: Map<String, String>) : this(
        id,
        showed,
        getAfterTTL(Date()),
        data
    )

    /**
     * Leaves data null, so callers must handle a missing payload.
     */
    constructor(id: String, showed: Boolean) : this(
        id,
        showed,
        getAfterTTL(Date()),
        null
    )

    /**
     * Checked against the current clock on each read, so the result changes over time.
     */
    val isExpired get() = expDate.before(Date())

}

    // 28 days from now; the given date is not used
    private fun getAfterTTL(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DATE, 28)
    return calendar.time
}
