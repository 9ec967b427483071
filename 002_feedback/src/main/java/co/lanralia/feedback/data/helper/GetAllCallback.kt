/*
 * Handles the SDK detail response. On status 200 it saves the detail and builds a trigger request
 * body from the customer and payload. Unless the stored channel is passive, it then enqueues a
 * trigger request, and that request's nested callback either reports a health-check result or
 * launches LanraliaActivity. Each outcome goes to the health-check lambda or to
 * LanraliaSDKHelper.triggerEvent, decided by the same test of isForHealthCheck plus a non-null
 * lambda. The nested callback uses the constructor's language, viewMode and title unchanged.
 */
package co.lanralia.feedback.data.helper

import android.content.Intent
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.LanraliaCustomer
import co.lanralia.feedback.data.model.Title
import co.lanralia.feedback.data.model.Trigger
import co.lanralia.feedback.data.network.LanraliaRetrofitManager
import co.lanralia.feedback.managers.LanraliaSDK
import co.lanralia.feedback.presentation.activities.LanraliaActivity
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the SDK detail response. Unless the channel is passive, it chains a trigger request
 * whose result either answers a health check or opens LanraliaActivity. When isForHealthCheck is set
 * and a callback is given, the outcome goes to that callback instead of raising an SDK event.
 */
internal class GetAllCallback(
    private val lanraliaCustomer: LanraliaCustomer?,
    private val payload: HashMap<String, Any>?,
    private val isForHealthCheck: Boolean,
    private val isHealthCheckSuccessful: ((Boolean) -> Unit)?,
    private val flowId: String?,
    private val language: String?,
    private val viewMode: ViewMode,
    private val title: Title?
) : Callback<MobileSdk> {

    override fun onResponse(call: Call<MobileSdk>, response: Response<MobileSdk>) {
        // Only an exact 200 counts as success, so a 204 takes the failure branch and yields
        // INIT_FAILED or a false health check, whereas GetTriggerCallback accepts any 2xx status.
        if (response.code() == 200) {
            LoggerHelper.log("LanraliaSDKHelper", "SDK Detail Fetch Successful")
            response.body()?.saveSdkDetail()

            // Each key is added only when its source is non-null, so with neither a customer nor a
            // payload the body is an empty map; it is built even for a passive channel, where it
            // goes unused.
            val trigger = HashMap<String, Any>()
            // If mergeLanraliaCustomerToCustomer returns null, the customer key is left out rather
            // than set to null.
            lanraliaCustomer?.let { pCustomer ->
                LanraliaSDKHelper.mergeLanraliaCustomerToCustomer(pCustomer)?.let { customer ->
                    trigger["customer"] = customer
                }
            }
            payload?.let {
                trigger["payload"] = it
            }
            // The passive status is read from the MobileSdk singleton after saveSdkDetail has run,
            // not from this response body; a passive channel ends the flow without any trigger
            // request.
            if (MobileSdk.getInstance()?.mobileChannel?.status == "passive") {
                // With isForHealthCheck true but a null lambda this test fails and the SDK event
                // is raised instead; every branch written this way behaves the same.
                if (isForHealthCheck && isHealthCheckSuccessful != null) {
                    isHealthCheckSuccessful.invoke(false)
                } else {
                    LoggerHelper.log("LanraliaSDKHelper", "Survey is passive")
                    LanraliaSDKHelper.triggerEvent(LanraliaActions.CHANNEL_PASSIVE)
                }
            } else {
                // Both keys pass through toString, so a null appId or accessKey is sent as the
                // text "null"; if service is null no request is enqueued and nothing is reported.
                LanraliaRetrofitManager.getInstance().service?.getTrigger(
                    response.body()?.appId.toString(),
                    response.body()?.accessKey.toString(),
                    flowId,
                    trigger
                )?.enqueue(object : Callback<Trigger> {
                    override fun onResponse(call: Call<Trigger>, response: Response<Trigger>) {
                        // A usable trigger needs status 200, a body and a non-null flowId, and
                        // anything else falls to the else branch; unlike GetTriggerCallback, no
                        // hideWidget check is made here.
                        if (response.code() == 200 && response.body() != null && response.body()?.flowId != null) {
                            LoggerHelper.log("LanraliaSDKHelper", "SDK Trigger Fetch Successful")
                            // The trigger is saved before isDisplayOnce is consulted, so a
                            // display-once stop still leaves it saved.
                            response.body()?.saveTrigger()
                            if (LanraliaSDKHelper.isDisplayOnce()) {
                                if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                    isHealthCheckSuccessful.invoke(false)
                                } else {
                                    LanraliaSDKHelper.triggerEvent(LanraliaActions.DISPLAY_ONCE)
                                }
                            } else {
                                // The only place a health check reports true: both fetches
                                // succeeded, the channel was not passive and display-once was not
                                // in effect.
                                if(isForHealthCheck && isHealthCheckSuccessful != null) isHealthCheckSuccessful.invoke(true)
                                else {
                                    // When LanraliaSDK.context is null, nothing is launched and no
                                    // event or callback fires.
                                    LanraliaSDK.context?.let { context ->
                                        context.startActivity(Intent().apply {
                                            setClass(context, LanraliaActivity::class.java)
                                            // Android requires NEW_TASK to start an activity from
                                            // a non-Activity context; SINGLE_TOP reuses an
                                            // instance already at the top instead of stacking
                                            // another.
                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            putExtra("lang", language)
                                            putExtra(
                                                "base64String",
                                                response.body()?.payload
                                            )
                                            putExtra("defaultViewMode", viewMode.id)
                                            putExtra(
                                                "titleText", title?.text
                                            )
                                            putExtra(
                                                "titleTextSize",
                                                title?.textSize
                                            )
                                            putExtra(
                                                "titleTextStyle",
                                                title?.textStyle
                                            )
                                            putExtra(
                                                "titleTextColor",
                                                title?.textColor
                                            )
                                            putExtra(
                                                "titleBackgroundColor",
                                                title?.backgroundColor
                                            )
                                            putExtra(
                                                "titleFontStyle",
                                                title?.fontStyle
                                            )
                                        })
                                    }
                                }
                            }
                        } else {
                            LoggerHelper.log(
                                "LanraliaSDKHelper", "SDK Trigger Fetch Failed: $response"
                            )
                            // Outside a health check, a rejected trigger is only logged and raises
                            // no SDK event.
                            if(isForHealthCheck) isHealthCheckSuccessful?.invoke(false)
                        }
                    }

                    override fun onFailure(call: Call<Trigger>, t: Throwable) {
                        LoggerHelper.log("LanraliaSDKHelper", "SDK Trigger Fetch Failed: ${t.message}")
                        // A transport failure on the trigger call ends like a rejected response:
                        // it is logged and reported only to a health-check caller.
                        if(isForHealthCheck) isHealthCheckSuccessful?.invoke(false)
                    }
                })
            }
        } else {
            LoggerHelper.log("LanraliaSDKHelper", "SDK Detail Fetch Failed: $response")
            if (isForHealthCheck && isHealthCheckSuccessful != null) {
                isHealthCheckSuccessful.invoke(false)
            } else {
                // A failed detail fetch raises INIT_FAILED, and no trigger request is made.
                LanraliaSDKHelper.triggerEvent(LanraliaActions.INIT_FAILED)
            }
        }
    }

    /**
     * A transport failure on the detail call ends the same way as a non-200 response.
     */
    override fun onFailure(call: Call<MobileSdk>, t: Throwable) {
        LoggerHelper.log("LanraliaSDKHelper", "SDK Detail Fetch Failed: ${t.message}")
        if (isForHealthCheck && isHealthCheckSuccessful != null) {
            isHealthCheckSuccessful.invoke(false)
        } else {
            LanraliaSDKHelper.triggerEvent(LanraliaActions.INIT_FAILED)
        }
    }
}
