/*
 * Drives the SDK's network flow. It fetches the channel's SDK detail, then requests a trigger, and
 * if the trigger passes the local display checks it starts LanraliaActivity with the trigger
 * payload. Both requests share one set of required fields (app id, access key, code, platform,
 * bundle id) built from the initialized LanraliaSDK manager and context, and both are logged with
 * the access key masked. getAll orders the calls so the trigger request runs only after a
 * successful detail fetch has saved the MobileSdk detail that getTrigger reads. Outcomes reach
 * callers either through a health-check callback or as LanraliaActions sent to the manager's
 * close-status listener, while getTrack posts an event whose response is ignored.
 */
package co.lanralia.feedback.data.helper

import android.content.Intent
import android.text.TextUtils
import co.lanralia.feedback.data.model.Customer
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.LanraliaCustomer
import co.lanralia.feedback.data.model.Title
import co.lanralia.feedback.data.model.Trigger
import co.lanralia.feedback.data.model.Event
import co.lanralia.feedback.data.network.LanraliaRetrofitManager
import co.lanralia.feedback.managers.LanraliaSDK
import co.lanralia.feedback.managers.LanraliaSDKManager
import co.lanralia.feedback.presentation.activities.LanraliaActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal object LanraliaSDKHelper {

    //region :TAG and QUOTA_EXCEEDED string
    const val TAG = "LanraliaSDKHelper"
    /**
     * Compared with the first hideWidgetType entry of a trigger response to tell a quota stop from
     * an already-opened survey.
     */
    const val QUOTA_EXCEEDED = "channel_quota_exceeded"
    //endregion

    //region :check value is not null or empty
    fun checkNotEmpty(value: String?, message: String): String? {
        // TextUtils.isEmpty is true for both null and "", so either one throws
        // IllegalArgumentException with the given message. The throw branch has type Nothing, so
        // in every other case the expression yields the value unchanged.
        return if (TextUtils.isEmpty(value))
            throw IllegalArgumentException(message) else value
    }
    //endregion

    //region :getMobileSdkDetail
    fun getMobileSdkDetail() {
        // Fetches using the manager's code, reports the outcome only as INIT_SUCCESS or
        // INIT_FAILED events, and ignores the completion result.
        fetchSdkDetail(codeOverride = null, triggerInitEvents = true) {}
    }

    /**
     * Each exit path calls onComplete exactly once, with true only after an HTTP 200. Init events
     * are sent only when triggerInitEvents is true, so getAll can reuse this fetch without
     * emitting them.
     */
    fun fetchSdkDetail(
        codeOverride: String?,
        triggerInitEvents: Boolean = false,
        onComplete: (Boolean) -> Unit
    ) {
        // This early exit logs nothing and sends no init event, even when triggerInitEvents is
        // true.
        val context = LanraliaSDK.context ?: run {
            onComplete(false)
            return
        }
        if (!NetworkHelper.isConnect(context)) {
            LoggerHelper.log(TAG, "SDK Detail Fetch Failed: No Internet Connection")
            if (triggerInitEvents) triggerEvent(LanraliaActions.INIT_FAILED)
            onComplete(false)
            return
        }

        // requiredFields throws when the SDK is not initialized or when the code or bundle id is
        // blank. Catching Throwable turns those cases into a logged, reported failure instead of
        // an exception thrown at the caller.
        val fields = try {
            requiredFields(codeOverride)
        } catch (t: Throwable) {
            LoggerHelper.log(TAG, "SDK Detail Fetch Failed: ${t.message}")
            if (triggerInitEvents) triggerEvent(LanraliaActions.INIT_FAILED)
            onComplete(false)
            return
        }

        // A null service or a null call is handled like any other failure, so the completion
        // callback still fires.
        val service = LanraliaRetrofitManager.getInstance().ensureService()
        val call = service?.getSdkDetail(fields)

        if (call == null) {
            LoggerHelper.log(TAG, "SDK Detail Fetch Failed: ApiService is null (ensureService returned null)")
            if (triggerInitEvents) triggerEvent(LanraliaActions.INIT_FAILED)
            onComplete(false)
            return
        }

        // Logged before enqueueing, and debugRequestLog masks the access key and hides bulky
        // values before anything reaches the log.
        debugRequestLog("SDK Detail Request", call.request().url().toString(), fields)

        call.enqueue(object : Callback<MobileSdk> {
            override fun onResponse(call: Call<MobileSdk>, response: Response<MobileSdk>) {
                // Only status 200 counts as success here, so any other 2xx such as 204 takes the
                // failure branch; getTrigger instead accepts any successful code.
                if (response.code() == 200) {
                    LoggerHelper.log(TAG, "SDK Detail Fetch Successful")
                    // A 200 with no body still reports success even though nothing is saved.
                    response.body()?.saveSdkDetail()
                    if (triggerInitEvents) triggerEvent(LanraliaActions.INIT_SUCCESS)
                    onComplete(true)
                } else {
                    // errorBody().string() reads the body stream, and take(500) caps the logged
                    // text at 500 characters.
                    val errBody = response.errorBody()?.string()?.take(500)
                    LoggerHelper.log(TAG, "SDK Detail Fetch Failed. Response Code: $response errorBody=$errBody")
                    if (triggerInitEvents) triggerEvent(LanraliaActions.INIT_FAILED)
                    onComplete(false)
                }
            }

            // Covers transport errors such as timeouts or a cancelled call, where no HTTP response
            // exists.
            override fun onFailure(call: Call<MobileSdk>, t: Throwable) {
                LoggerHelper.log(TAG, "SDK Detail Fetch Failed: ${t.message}")
                if (triggerInitEvents) triggerEvent(LanraliaActions.INIT_FAILED)
                onComplete(false)
            }

        })
    }
    //endregion

    //region :getTrigger
    private var mTitle: Title? = null
    private var mViewMode: ViewMode = ViewMode.DEFAULT

    /**
     * Runs the detail fetch without init events, then converts the public customer type and
     * requests the trigger only if that fetch succeeded. On failure only a health-check caller
     * with a callback hears back.
     */
    fun getAll(
        viewMode: ViewMode,
        title: Title?,
        lanraliaCustomer: LanraliaCustomer?,
        language: String?,
        isForHealthCheck: Boolean,
        payload: HashMap<String, String>?,
        isHealthCheckSuccessful: ((Boolean) -> Unit)?,
        codeOverride: String? = null
    ) {
        mTitle = title
        mViewMode = viewMode

        fetchSdkDetail(codeOverride = codeOverride, triggerInitEvents = false) { ok ->
            if (!ok) {
                // When isForHealthCheck is true but no callback is given, nothing is reported
                // here. Where the same condition recurs below with an else branch, a missing
                // callback makes the regular event path run instead.
                if (isForHealthCheck && isHealthCheckSuccessful != null) {
                    isHealthCheckSuccessful(false)
                }
                return@fetchSdkDetail
            }

            val customer = mergeLanraliaCustomerToCustomer(lanraliaCustomer)
            getTrigger(
                viewMode,
                title,
                customer,
                language,
                isForHealthCheck,
                payload,
                isHealthCheckSuccessful,
                codeOverride
            )
        }
    }


    /**
     * Checks run in a fixed order: passive channel, then hideWidget, then display-once, then
     * display rate, and only after all of them pass is the trigger saved and the activity
     * launched. In health-check mode the outcome goes to the callback as true or false and no
     * activity starts.
     */
    fun getTrigger(
        viewMode: ViewMode,
        title: Title?,
        customer: Customer?,
        language: String?,
        isForHealthCheck: Boolean,
        payload: HashMap<String, String>?,
        isHealthCheckSuccessful: ((Boolean) -> Unit)?,
        codeOverride: String? = null
    ) {

        // Reads the MobileSdk detail from the last successful fetch. A channel status of exactly
        // "passive" stops here, before any trigger request is made.
        if (MobileSdk.getInstance()?.mobileChannel?.status == "passive") {
            LoggerHelper.log(TAG, "Survey is passive")
            if (isForHealthCheck && isHealthCheckSuccessful != null) {
                isHealthCheckSuccessful(false)
            } else {
                triggerEvent(LanraliaActions.CHANNEL_PASSIVE)
            }
            return
        }

        mTitle = title
        mViewMode = viewMode
        // If the SDK manager is null the whole block is skipped and no callback or event fires.
        LanraliaSDK.manager?.let { manager ->
            val fields = try {
                triggerRequestBody(customer, payload, codeOverride)
            } catch (t: Throwable) {
                LoggerHelper.log(TAG, "SDK Trigger Fetch Failed: ${t.message}")
                if (isForHealthCheck && isHealthCheckSuccessful != null) {
                    isHealthCheckSuccessful(false)
                }
                return
            }

            val service = LanraliaRetrofitManager.getInstance().ensureService()
            val call = service?.getTrigger(fields)
            if (call == null) {
                LoggerHelper.log(TAG, "SDK Trigger Fetch Failed: ApiService is null (ensureService returned null)")
                if (isForHealthCheck && isHealthCheckSuccessful != null) {
                    isHealthCheckSuccessful(false)
                }
                return
            }

            debugRequestLog("SDK Trigger Request", call.request().url().toString(), fields)

            call.enqueue(object : Callback<Trigger> {
                override fun onResponse(call: Call<Trigger>, response: Response<Trigger>) {
                    // Any 2xx is accepted, but a null body or a null flowId is still a failure.
                    // Outside health-check mode those two cases only log and send no event.
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.flowId != null) {

                                LoggerHelper.log(TAG, "SDK Trigger Fetch Successful")

                                val listOfHideWidgetType = it.hideWidgetType
                                val hideWidget = it.hideWidget

                                // Only the first entry of hideWidgetType is examined. For example,
                                // a list starting with "channel_quota_exceeded" yields
                                // CHANNEL_QUOTA_EXCEEDED, and any other first value yields
                                // PREVENT_MULTIPLE_FEEDBACK.
                                if (hideWidget == true && listOfHideWidgetType != null) {
                                    val hideWidgetType = listOfHideWidgetType.first()
                                    if (hideWidgetType == QUOTA_EXCEEDED) {
                                        LoggerHelper.log(TAG, "The Quota Exceeded")
                                        if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                            isHealthCheckSuccessful(false)
                                        } else {
                                            triggerEvent(LanraliaActions.CHANNEL_QUOTA_EXCEEDED)
                                        }
                                    } else {
                                        LoggerHelper.log(TAG, "The Customer Already Opened Survey")
                                        if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                            isHealthCheckSuccessful(false)
                                        } else {
                                            triggerEvent(LanraliaActions.PREVENT_MULTIPLE_FEEDBACK)
                                        }
                                    }
                                } else {

                                    // The override wins whenever it is present; otherwise the
                                    // manager's code is used. This same code keys the display-once
                                    // and display-rate checks and is passed to the activity.
                                    val code = codeOverride ?: LanraliaSDK.manager?.code.orEmpty()
                                    if (isDisplayOnce(code)) {
                                        LoggerHelper.log(TAG, "Survey skipped due to display_once (already shown or delay period)")
                                        if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                            isHealthCheckSuccessful(false)
                                        } else {
                                            triggerEvent(LanraliaActions.DISPLAY_ONCE)
                                        }
                                        return
                                    }

                                    // The rate falls back from the trigger's displayRate to the
                                    // saved MobileSdk value and finally to 100. For example, a
                                    // trigger with no rate and a detail rate of 30 passes 30 to
                                    // shouldShowByDisplayRate.
                                    val rate =
                                        it.displayRate
                                            ?: MobileSdk.getInstance()?.displayRate
                                            ?: 100
                                    if (!LanraliaSharedPrefHelper.shouldShowByDisplayRate(code, rate)) {
                                        LoggerHelper.log(TAG, "Survey skipped due to display_rate=$rate")
                                        if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                            isHealthCheckSuccessful(false)
                                        } else {
                                            triggerEvent(LanraliaActions.DISPLAY_RATE_LIMITED)
                                        }
                                        return
                                    }

                                    // Saved only after every skip check has passed, so a skipped
                                    // survey never reaches saveTrigger.
                                    it.saveTrigger()
                                    if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                        isHealthCheckSuccessful(true)
                                    } else {
                                        // If the context is null at this point, the trigger is
                                        // saved but no screen opens and nothing is reported.
                                        val context = LanraliaSDK.context
                                        if (context != null) {

                                            val intent = Intent()
                                            intent.setClass(context, LanraliaActivity::class.java)
                                            // NEW_TASK is required because the stored context may
                                            // not be an Activity. SINGLE_TOP reuses LanraliaActivity
                                            // if it is already on top.
                                            intent.flags =
                                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            intent.putExtra("code", code)
                                            // A null displayOnce counts as false.
                                            intent.putExtra("displayOnce", MobileSdk.getInstance()?.displayOnce == true)
                                            intent.putExtra("lang", language)
                                            // The trigger's payload is handed to the activity
                                            // under the base64String key.
                                            intent.putExtra("base64String", it.payload)
                                            intent.putExtra("defaultViewMode", viewMode.id)

                                            // Every title field is null when no Title was given,
                                            // and putExtra stores those nulls as they are.
                                            intent.putExtra("titleText", title?.text)
                                            intent.putExtra("titleTextSize", title?.textSize)
                                            intent.putExtra("titleTextStyle", title?.textStyle)
                                            intent.putExtra("titleTextColor", title?.textColor)
                                            intent.putExtra(
                                                "titleBackgroundColor",
                                                title?.backgroundColor
                                            )
                                            intent.putExtra("titleFontStyle", title?.fontStyle)
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            } else {
                                LoggerHelper.log(TAG, "SDK Trigger Fetch Failed: flowId is null")
                                if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                    isHealthCheckSuccessful(false)
                                }
                            }
                        } ?: run {
                            LoggerHelper.log(TAG, "SDK Trigger Fetch Failed: Response body is null")
                            if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                isHealthCheckSuccessful(false)
                            }
                        }
                    } else {
                        val errBody = response.errorBody()?.string()?.take(500)
                        LoggerHelper.log(TAG, "SDK Trigger Fetch Failed: Response Code: $response errorBody=$errBody")

                        if (isForHealthCheck && isHealthCheckSuccessful != null) {
                            isHealthCheckSuccessful(false)
                        }
                    }
                }

                // Transport failures are logged and reported only to a health-check caller.
                override fun onFailure(call: Call<Trigger>, t: Throwable) {
                    LoggerHelper.log(TAG, "Sdk Trigger Failed ${t.message}")
                    if (isForHealthCheck && isHealthCheckSuccessful != null) {
                        isHealthCheckSuccessful(false)
                    }
                }

            })
        }
    }
    //endregion

    //region :getTrack
    @Suppress("UNUSED_PARAMETER")
    fun getTrack(event: String, payload: HashMap<String, String>?, customer: Customer?, languageCode: String? = null) {
        // Builds a map body with the event name plus an optional payload and customer, then posts
        // it to the manager's eventUrl. The response is ignored and only transport failures are
        // logged, and nothing is sent when the manager or service is null.
        val fields = HashMap<String, Any>()
        fields["event"] = event

        payload?.let {
            fields["payload"] = it
        }

        customer?.let {
            fields["customer"] = it
        }

        LanraliaSDK.manager?.let { manager ->
            val service = LanraliaRetrofitManager.getInstance().ensureService()
                ?: return

            val track = service.getTrack(manager.eventUrl, fields)
            if (track != null) {
                track.enqueue(object : Callback<Event> {
                    override fun onResponse(call: Call<Event>, response: Response<Event>) {}

                    override fun onFailure(call: Call<Event>, t: Throwable) {
                        LoggerHelper.log(TAG, "Sdk Track Failed: ${t.message}")
                    }
                })
            }
        }
    }
    //endregion

    //region :mergeLanraliaCustomerToCustomer
    fun mergeLanraliaCustomerToCustomer(lanraliaCustomer: LanraliaCustomer?): Customer? {
        // Field-for-field copy, with customAttributes mapped to customAttrs. A null input gives a
        // null Customer, which triggerRequestBody then leaves out of the request.
        return if (lanraliaCustomer != null) {
            Customer(
                name = lanraliaCustomer.name,
                externalId = lanraliaCustomer.externalId,
                email = lanraliaCustomer.email,
                phoneNumber = lanraliaCustomer.phoneNumber,
                customAttrs = lanraliaCustomer.customAttributes
            )
        } else {
            null
        }
    }
    //endregion

    //region :isDisplayOnce
    private fun isDisplayOnce(code: String): Boolean {
        // When display-once is off or unset, the stored display-once keys for this code are
        // removed and the survey is not blocked.
        if (MobileSdk.getInstance()?.displayOnce != true) {
            LanraliaSharedPrefHelper.removeDisplayOnceKeysForCode(code)
            return false
        }
        // A missing delay period is treated as 0, and readDisplayOnce decides from the stored
        // state and this period whether to skip.
        val delayPeriod = MobileSdk.getInstance()?.displayOnceDelayPeriod?.toLong() ?: 0L
        return LanraliaSharedPrefHelper.readDisplayOnce(code, delayPeriod)
    }
    //endregion

    //region :triggerEvent
    private fun triggerEvent(action: LanraliaActions) {
        LoggerHelper.log(TAG, "Triggering event: $action")
        // With no manager or no listener, the event is dropped after the log line.
        LanraliaSDK.manager?.closeStatusActionListener?.action(action)
    }
    //endregion

    private fun requiredFields(codeOverride: String? = null): HashMap<String, String> {
        val manager = requireManager()
        // The override is used whenever it is non-null, even if it is blank: an override of "  "
        // trims to "" and fails the check instead of falling back to the manager's code. check
        // throws IllegalStateException and requireManager throws IllegalArgumentException, and
        // callers catch both as Throwable.
        val code = (codeOverride ?: manager.code).trim()
        check(code.isNotEmpty()) {
            "code cannot be empty. Provide it in init(...) or via code override."
        }

        // bundleId returns "" when no context is set, so a missing context also fails this check.
        val bundleId = bundleId().trim()
        check(bundleId.isNotEmpty()) {
            "bundle_id cannot be empty (packageName)."
        }

        return hashMapOf(
            "app_id" to manager.applicationId,
            "access_key" to manager.accessKey,
            "code" to code,
            "platform_id" to platformId(),
            "bundle_id" to bundleId
        )
    }

    private fun triggerRequestBody(
        customer: Customer?,
        payload: HashMap<String, String>?,
        codeOverride: String? = null
    ): HashMap<String, Any> {
        // Starts from the same required fields as the detail request, so it can throw the same
        // exceptions. Customer and payload are added only when they are non-null.
        val fields = HashMap<String, Any>()
        fields.putAll(requiredFields(codeOverride))
        customer?.let { fields["customer"] = it }
        payload?.let { fields["payload"] = it }
        return fields
    }

    private fun requireManager(): LanraliaSDKManager {
        return LanraliaSDK.manager
            ?: throw IllegalArgumentException("LanraliaSDK is not initialized. Call LanraliaSDK.init(...) first.")
    }

    private fun platformId(): String = "android"

    private fun bundleId(): String {
        return LanraliaSDK.context?.applicationContext?.packageName ?: ""
    }

    /**
     * Keeps the first and last four characters, so a 10-character value ABCDEFGHIJ logs as
     * ABCD****GHIJ. A value of 8 characters or fewer becomes ****, and null or blank becomes an
     * empty string.
     */
    private fun maskSecret(value: String?): String {
        val v = value.orEmpty()
        if (v.isBlank()) return ""
        if (v.length <= 8) return "****"
        return v.take(4) + "****" + v.takeLast(4)
    }

    private fun debugRequestLog(prefix: String, url: String, fields: Map<String, Any>) {
        // Copies the fields so the masking does not change the map that is actually sent.
        // access_key is always written to the copy, so a map without one logs it as an empty
        // string.
        val safe = HashMap<String, Any>()
        fields.forEach { (k, v) -> safe[k] = v }

        // Mask secrets / large blobs
        safe["access_key"] = maskSecret(fields["access_key"]?.toString())
        // The customer object is replaced by a marker and never printed.
        if (fields.containsKey("customer")) safe["customer"] = "[present]"
        if (fields.containsKey("payload")) {
            val p = fields["payload"]
            // A payload map logs only its key count: keys a, b and c log as [keys=3].
            safe["payload"] = if (p is Map<*, *>) "[keys=${p.keys.filterNotNull().size}]" else "[present]"
        }

        LoggerHelper.log(TAG, "$prefix -> url=$url body=$safe")
    }
}
