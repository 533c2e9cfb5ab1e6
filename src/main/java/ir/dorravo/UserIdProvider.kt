/*
 * Keeps the user identifiers and custom attributes in stored items and drives their capture from
 * the server. checkUserIdStatus decides whether a capture is still needed. If it is, it schedules
 * UserIdCapturerTask; if not, it reports the capture state to coreLifecycle. captureUserId sends
 * the known ids and device details through the courier and saves the returned ids. It then reports
 * to coreLifecycle or asks the task to retry. updateCustomUserId clears the automation id and
 * calls checkUserIdStatus again, so a new custom id leads to a fresh capture.
 */
package ir.dorravo

import ir.dorravo.courier.NetworkCourier
import ir.dorravo.device.DeviceInfoHelper
import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.internal.MetrixConfig
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.PersistedMap
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.task.TaskResult
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.tasks.UserIdCapturerTask
import ir.dorravo.utils.common.DeviceIdHelper
import ir.dorravo.utils.common.callBy
import ir.dorravo.utils.common.seconds
import java.util.UUID

internal class UserIdProvider(
    private val deviceIdHelper: DeviceIdHelper,
    private val deviceInfoHelper: DeviceInfoHelper,
    private val taskScheduler: TaskScheduler,
    private val courier: NetworkCourier,
    private val userConfiguration: UserConfiguration,
    private val coreLifecycle: CoreLifecycle,
    private val metrixConfig: MetrixConfig,
    metrixStorage: MetrixStorage,
) {

    companion object {
        private const val DEFAULT_ID = ""
        private const val KEY_SDK_USER_ID = "metrix_sdk_user_id"
        private const val KEY_CUSTOM_USER_ID = "metrix_custom_user_id"
        private const val KEY_AUTOMATION_USER_ID = "metrix_automation_user_id"
        private const val KEY_USER_ID = "metrix_user_id"
        private const val KEY_CUSTOM_ATTRIBUTES = "custom_user_attributes"
    }

    private val sdkUserIdItem = metrixStorage.storedString(KEY_SDK_USER_ID, DEFAULT_ID)
    private val customUserIdItem = metrixStorage.storedString(KEY_CUSTOM_USER_ID, DEFAULT_ID)
    private val automationUserIdItem = metrixStorage.storedString(KEY_AUTOMATION_USER_ID, DEFAULT_ID)
    private val userIdItem = metrixStorage.storedString(KEY_USER_ID, DEFAULT_ID)
    private val customAttributes: PersistedMap<String> =
        metrixStorage.createStoredMap(KEY_CUSTOM_ATTRIBUTES, String::class.java)

    /**
     * Each id property reads and writes through its stored item, and only this class can assign
     * them.
     */
    var sdkUserId by sdkUserIdItem
        private set
    var customUserId by customUserIdItem
        private set
    var automationUserId by automationUserIdItem
        private set
    var userId by userIdItem
        private set

    /**
     * The sdk id step runs first, so any capture scheduled below sends a non-empty sdkUserId.
     */
    internal fun checkUserIdStatus() {
        if (sdkUserId.isEmpty()) {
            // Use the advertising id if available, otherwise a random one
            sdkUserId = deviceIdHelper.getGoogleAdvertisingInfo()?.advertisingId?.takeIf { it != "00000000-0000-0000-0000-000000000000" }
                ?: UUID.randomUUID().toString()
        }
        // user app has set a customUserId, wait for automationUserId to be set too if available
        if (userId.isEmpty() || (customUserId.isNotEmpty() && automationUserId.isEmpty())) {
            // user id or automation not captured yet, schedule for later
            val initDelay = metrixConfig.getTime("userIdCaptureInitialDelay", 20L.seconds())
            // The capture waits for the configured userIdCaptureInitialDelay, with 20 seconds
            // passed to getTime as its default.
            taskScheduler.scheduleTask(UserIdCapturerTask, initialDelay = initDelay)
        } else {
            // both ids are captured, notify core
            coreLifecycle.userIdCaptured()
            // The automation status is reported from the stored automation id. For example,
            // clearing the custom id leaves automationUserId empty and lands here, so EMPTY is
            // reported.
            with(coreLifecycle) {
                if (automationUserId.isEmpty()) automationUserIdCaptured(UserIdStatus.EMPTY)
                else automationUserIdCaptured(UserIdStatus.VALUED)
            }
        }
    }

    /**
     * Called with the capture task's result, this method reports its outcome only through
     * taskResult, by success or retry.
     */
    internal fun captureUserId(taskResult: TaskResult) {
        courier.captureUserId(
            IdentificationModel(
                previousUserId = userId,
                previousAutomationUserId = automationUserId,
                customUserId = customUserId,
                sdkUserId = sdkUserId,
                googleAdvertisingId = deviceIdHelper.getGoogleAdvertisingInfo()?.advertisingId,
                oaid = deviceIdHelper.getOaidInfo().oaid,
                facebookAttributionId = deviceIdHelper.getFacebookAttributionId(),
                firstDeviceInfo = if (userConfiguration.personalDataAllowed) deviceInfoHelper.getFirstDeviceInfo() else null,
                androidId = if (userConfiguration.personalDataAllowed) deviceIdHelper.getAndroidId() else null,
                secondDeviceInfo = if (userConfiguration.personalDataAllowed) deviceInfoHelper.getSecondDeviceInfo() else null,
                customAttributes = customAttributes
            )
        ).callBy({
            if (it.success) {
                // When the answer carries no userId, an empty id is saved and the task is asked to
                // retry.
                userId = it.userId ?: run {
                    taskResult.retry()
                    ""
                }
                // A missing automation id asks for a retry only when the app has a non-blank
                // custom id. Without a custom id, the empty value stands and is reported as EMPTY
                // below.
                automationUserId = it.automationUserId ?: run {
                    if (customUserId.isNotBlank()) taskResult.retry()
                    ""
                }
                coreLifecycle.userIdCaptured()
                if (automationUserId.isEmpty()) coreLifecycle.automationUserIdCaptured(UserIdStatus.EMPTY)
                else coreLifecycle.automationUserIdCaptured(UserIdStatus.VALUED)
                taskResult.success()
            } else taskResult.retry()
        }, failureCallback = { taskResult.retry() })
    }

    /**
     * Added attributes go into the stored map that the next captureUserId sends.
     */
    fun registerUserAttributes(attributes: Map<String, String>) {
        customAttributes.putAll(attributes)
    }

    fun setUserIdListener(listener: UserIdListener) {
        // The listener gets userId as it is when coreLifecycle signals the capture, not as it was
        // when the listener was registered.
        coreLifecycle.waitForUserIdCapture { listener.onUserIdReceived(userId) }
    }

    /**
     * For example, with a stored custom id "a", passing null stores an empty id, while passing "a"
     * again returns early.
     */
    fun updateCustomUserId(newCustomUserId: String? = null) {
        // Don't update if both previous id and received id are empty
        if (customUserId.isEmpty() && newCustomUserId.isNullOrEmpty()) return
        // Don't update if received id is the same as previous one
        if (customUserId == newCustomUserId) return

        Mlog.debug("Event", "Updating customUserId", "New id" to newCustomUserId)
        customUserId = newCustomUserId ?: ""
        // Clearing the automation id and reporting EMPTY means checkUserIdStatus sees a non-empty
        // custom id without an automation id and schedules a new capture.
        automationUserId = ""
        coreLifecycle.automationUserIdCaptured(UserIdStatus.EMPTY)
        checkUserIdStatus()
    }

}
