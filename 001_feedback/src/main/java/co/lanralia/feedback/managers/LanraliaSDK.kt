/*
 * Public entry point that holds the active LanraliaSDKManager and routes setup, health checks,
 * display and event tracking to LanraliaSDKHelper. init must run first: it stores the manager,
 * whose weakly held context the other calls need, hooks the activity lifecycle helper and requests
 * the SDK detail. healthCheck and show either refetch everything through getAll or, when a
 * MobileSdk is cached, go straight to getTrigger, while track sends events directly. Apart from a
 * differing code override, which goes to getAll at once, each call needs a context and a network
 * connection. Without them it does nothing, except healthCheck, which reports false.
 */
package co.lanralia.feedback.managers

import android.app.Application
import android.content.Context

import co.lanralia.feedback.data.helper.ApplicationLifecycleHelper
import co.lanralia.feedback.data.helper.LoggerHelper
import co.lanralia.feedback.data.helper.NetworkHelper
import co.lanralia.feedback.data.helper.LanraliaSDKHelper
import co.lanralia.feedback.data.helper.ViewMode
import co.lanralia.feedback.data.manager.LanraliaSharedPrefManager
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.LanraliaCustomer
import co.lanralia.feedback.data.model.Title

import java.util.HashMap

object LanraliaSDK {
    private const val TAG = "LanraliaSDK"
    /**
     * Set by init; its weakContext and code are read here, and its apiUrl by the Retrofit manager.
     */
    var manager: LanraliaSDKManager? = null
    private val lifecycleHelper = ApplicationLifecycleHelper()

    /**
     * Null before init or once the referenced context has been collected, which stops all
     * context-guarded work below.
     */
    val context: Context? get() = manager?.weakContext?.get()

    fun init(lanraliaSDKManager: LanraliaSDKManager) {
        manager = lanraliaSDKManager
        // The lifecycle helper only follows activities once registered on the host's application.
        (context?.applicationContext as? Application)?.let {
            // Unregistering first keeps repeated init calls from registering the same helper
            // twice.
            it.unregisterActivityLifecycleCallbacks(lifecycleHelper)
            it.registerActivityLifecycleCallbacks(lifecycleHelper)
        }
        LoggerHelper.log(TAG, "Setup Lanralia SDK")
        // Starts the SDK detail request as soon as the manager is set.
        LanraliaSDKHelper.getMobileSdkDetail()
    }

    fun healthCheck(
        language: String? = null,
        payload: HashMap<String, String>? = null,
        lanraliaCustomer: LanraliaCustomer? = null,
        code: String? = null,
        isHealthCheckSuccessful: ((Boolean) -> Unit)
    ) {
        // If a code override is provided and differs from the initialized code, use it fresh
        val existingCode = manager?.code
        // Whitespace is trimmed and a blank code counts as no override, e.g. "  abc " becomes
        // "abc" and "   " becomes null.
        val inputCode = code?.trim()?.takeIf { it.isNotEmpty() }
        // This shortcut applies only when init set a code; if existingCode is null, the input is
        // still passed on as the last argument below.
        if (inputCode != null && existingCode != null && inputCode != existingCode) {
            // healthCheck passes true in the slot where show passes false, and hands its callback
            // on for the helper to answer.
            LanraliaSDKHelper.getAll(
                ViewMode.DEFAULT,
                null,
                lanraliaCustomer,
                language,
                true,
                payload,
                isHealthCheckSuccessful,
                inputCode
            )
            return
        }

        // Without a context nothing runs, and the callback answers false.
        context?.let {
            if (!NetworkHelper.isConnect(it)) {
                isHealthCheckSuccessful(false)
                return
            }

            // A null MobileSdk means no SDK detail is cached, so getAll fetches it; otherwise only
            // the trigger is requested.
            val mobileSdk = MobileSdk.getInstance()
            if (mobileSdk == null) {
                LoggerHelper.log(
                    TAG,
                    "Lanralia SDK init Failed before, getting SDK Detail..."
                )
                LanraliaSDKHelper.getAll(
                    ViewMode.DEFAULT,
                    null,
                    lanraliaCustomer,
                    language,
                    true,
                    payload,
                    isHealthCheckSuccessful,
                    inputCode
                )
            } else {
                // getTrigger takes the merged customer form, whereas getAll takes the raw
                // LanraliaCustomer.
                val convertedCustomer =
                    LanraliaSDKHelper.mergeLanraliaCustomerToCustomer(lanraliaCustomer)
                // Unlike show, this path does not compare the cached config's code with the
                // requested one.
                LanraliaSDKHelper.getTrigger(
                    ViewMode.DEFAULT,
                    null,
                    convertedCustomer,
                    language,
                    true,
                    payload,
                    isHealthCheckSuccessful,
                    inputCode
                )
            }
        } ?: isHealthCheckSuccessful(false)
    }

    /**
     * Follows the same routing as healthCheck but has no callback, so every early return is
     * silent.
     */
    fun show(
        viewMode: ViewMode = ViewMode.DEFAULT,
        title: Title? = null,
        language: String? = null,
        payload: HashMap<String, String>? = null,
        lanraliaCustomer: LanraliaCustomer? = null,
        code: String? = null
    ) {
        // If code override is provided and differs, always fetch fresh (skip cache)
        val existingCode = manager?.code
        val inputCode = code?.trim()?.takeIf { it.isNotEmpty() }
        if (inputCode != null && existingCode != null && inputCode != existingCode) {
            LanraliaSDKHelper.getAll(
                viewMode,
                title,
                lanraliaCustomer,
                language,
                false,
                payload,
                null,
                inputCode
            )
            return
        }

        context?.let {

            if (!NetworkHelper.isConnect(it)) {
                return
            }

            // Use override if present else manager code
            val effectiveCode = inputCode ?: existingCode
            val mobileSdk = MobileSdk.getInstance()
            // Determine if cached config matches requested code
            val cachedCode = mobileSdk?.code?.trim()
            // A cache counts only when the effective code is non-blank and equals the trimmed
            // cached code. For example, effective "abc" with cached " abc" is valid, while a null
            // or blank effective code never is and forces getAll.
            val cacheValid = if (effectiveCode.isNullOrBlank()) false else effectiveCode == cachedCode
            // Any mismatch refetches everything rather than reusing a config loaded for another
            // code.
            if (mobileSdk == null || !cacheValid) {
                if (mobileSdk == null) {
                    LoggerHelper.log(TAG, "Lanralia SDK init Failed before, getting SDK Detail...")
                }
                // inputCode, not effectiveCode, is passed, so when no override was given the
                // helper receives null.
                LanraliaSDKHelper.getAll(
                    viewMode,
                    title,
                    lanraliaCustomer,
                    language,
                    false,
                    payload,
                    null,
                    inputCode
                )
            } else {
                val convertedCustomer =
                    LanraliaSDKHelper.mergeLanraliaCustomerToCustomer(lanraliaCustomer)
                LanraliaSDKHelper.getTrigger(
                    viewMode,
                    title,
                    convertedCustomer,
                    language,
                    false,
                    payload,
                    null,
                    inputCode
                )
            }
        }
    }

    /**
     * Sends an event without any cache or code check; nothing is sent without a context or
     * connection.
     */
    fun track(
        event: String,
        payload: HashMap<String, String>? = null,
        lanraliaCustomer: LanraliaCustomer? = null,
        languageCode: String? = null
    ) {
        context?.let {

            if (!NetworkHelper.isConnect(it)) {
                return
            }

            val convertedCustomer = LanraliaSDKHelper.mergeLanraliaCustomerToCustomer(lanraliaCustomer)
            LanraliaSDKHelper.getTrack(
                event,
                payload,
                convertedCustomer,
                languageCode
            )
        }
    }

    /**
     * Clear all stored data
     */
    fun clearAction() {
        // Does nothing if the shared-preferences manager instance is null.
        LanraliaSharedPrefManager.instance?.clear()
    }
}
