/*
 * Handles a trigger response by checking the status, the body and the flowId in turn, and stops
 * early when the server asks to hide the widget. Otherwise it saves the trigger and applies the
 * display-once rule before reporting a health-check result or launching LanraliaActivity with the
 * constructor's language, viewMode and title. Each end state goes to the health-check lambda when
 * isForHealthCheck is set and the lambda is non-null, and to LanraliaSDKHelper.triggerEvent
 * otherwise. Failed fetches outside a health check are only logged.
 */
package co.lanralia.feedback.data.helper

import android.content.Intent
import co.lanralia.feedback.data.model.Title
import co.lanralia.feedback.data.model.Trigger
import co.lanralia.feedback.managers.LanraliaSDK
import co.lanralia.feedback.presentation.activities.LanraliaActivity
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles a trigger response. It either hides the widget, stops on display-once, answers a health
 * check, or opens LanraliaActivity. When isForHealthCheck is set and a callback is given, the
 * outcome goes to that callback instead of raising an SDK event.
 */
internal class GetTriggerCallback(
    private val flowId: String?,
    private val customerData: HashMap<String, Any>,
    private val isForHealthCheck: Boolean,
    private val isHealthCheckSuccessful: ((Boolean) -> Unit)?,
    private val language: String?,
    private val viewMode: ViewMode,
    private val title: Title?
): Callback<Trigger> {
    override fun onResponse(call: Call<Trigger>, response: Response<Trigger>) {
        // isSuccessful accepts any status from 200 to 299, so a 201 with a body and a flowId
        // proceeds, unlike GetAllCallback's exact 200 test.
        if (response.isSuccessful) {
            if (response.body() != null) {
                if (response.body()?.flowId != null) {
                    LoggerHelper.log(
                        "LanraliaSDKHelper",
                        "SDK Trigger Fetch Successful"
                    )

                    //checking quota exceeded
                    if (response.body()?.hideWidget == true && response.body()?.hideWidgetType != null) {
                        // Only the first entry of hideWidgetType picks the outcome: a first entry
                        // of channel_quota_exceeded gives CHANNEL_QUOTA_EXCEEDED, and any other
                        // first entry, even with that value later in the collection, gives
                        // PREVENT_MULTIPLE_FEEDBACK.
                        val firstValue = response.body()?.hideWidgetType?.first()
                        if (firstValue == "channel_quota_exceeded") {
                            LoggerHelper.log(
                                "LanraliaSDKHelper",
                                "The Quota Exceeded"
                            )
                            // With isForHealthCheck true but a null lambda this test fails, so the
                            // SDK event is raised even during a health check; the same holds for
                            // each branch written this way.
                            if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                isHealthCheckSuccessful.invoke(false)
                            } else {
                                LanraliaSDKHelper.triggerEvent(LanraliaActions.CHANNEL_QUOTA_EXCEEDED)
                            }
                        } else {
                            LoggerHelper.log(
                                "LanraliaSDKHelper",
                                "The Customer Already Opened Survey"
                            )
                            if (isForHealthCheck && isHealthCheckSuccessful != null) {
                                isHealthCheckSuccessful.invoke(false)
                            } else {
                                LanraliaSDKHelper.triggerEvent(LanraliaActions.PREVENT_MULTIPLE_FEEDBACK)
                            }
                        }
                        // Returning here skips saveTrigger, so a hidden-widget trigger is never
                        // saved and no activity is launched.
                        return
                    }

                    // The trigger is saved before isDisplayOnce is consulted, so a display-once
                    // stop still leaves it saved.
                    response.body()?.saveTrigger()
                    if (LanraliaSDKHelper.isDisplayOnce()) {
                        if (isForHealthCheck && isHealthCheckSuccessful != null) {
                            isHealthCheckSuccessful.invoke(false)
                        } else {
                            LanraliaSDKHelper.triggerEvent(LanraliaActions.DISPLAY_ONCE)
                        }
                    } else {
                        // The only path that reports true: a trigger with a flowId, no widget
                        // hiding and display-once not in effect; a health check with a null lambda
                        // falls through to the launch instead.
                        if (isForHealthCheck && isHealthCheckSuccessful != null) isHealthCheckSuccessful.invoke(true)
                        else {
                            // A null LanraliaSDK.context means no launch, no event and no
                            // callback.
                            LanraliaSDK.context?.let { context ->
                                context.startActivity(Intent().apply {
                                    setClass(context, LanraliaActivity::class.java)
                                    // Android requires NEW_TASK to start an activity from a
                                    // non-Activity context; SINGLE_TOP reuses an instance already
                                    // on top rather than adding another.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    putExtra("lang", language)
                                    // The payload from the trigger response is passed as is under
                                    // the base64String key for LanraliaActivity to read.
                                    putExtra(
                                        "base64String",
                                        response.body()?.payload
                                    )
                                    putExtra(
                                        "defaultViewMode",
                                        viewMode.id
                                    )
                                    putExtra(
                                        "titleText",
                                        title?.text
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
                    // This and the two failure branches below report false to a health-check
                    // caller; otherwise they only log and raise no SDK event.
                    LoggerHelper.log(
                        "LanraliaSDKHelper",
                        "SDK Trigger Fetch Failed: flowId is null"
                    )
                    if (isForHealthCheck) isHealthCheckSuccessful?.invoke(false)
                }
            } else {
                LoggerHelper.log(
                    "LanraliaSDKHelper",
                    "SDK Trigger Fetch Failed: Response body is null"
                )
                if (isForHealthCheck) isHealthCheckSuccessful?.invoke(false)
            }
        } else {
            LoggerHelper.log(
                "LanraliaSDKHelper",
                "SDK Trigger Fetch Failed: Response Code: $response"
            )
            if (isForHealthCheck) isHealthCheckSuccessful?.invoke(false)
        }
    }

    /**
     * A transport failure is handled like a rejected response: it is logged and reported only to a
     * health-check caller.
     */
    override fun onFailure(call: Call<Trigger>, t: Throwable) {
        LoggerHelper.log("LanraliaSDKHelper", "Sdk Trigger Failed ${t.message}")
        if (isForHealthCheck) isHealthCheckSuccessful?.invoke(false)
    }
}
