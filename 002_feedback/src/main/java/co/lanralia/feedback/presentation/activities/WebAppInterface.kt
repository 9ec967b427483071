/*
 * Connects JavaScript running in a WebView to its hosting Activity through two bridge methods.
 * resize converts a height in CSS pixels to physical pixels and applies it to the WebView's
 * layout. receiveMessage unwraps a quoted JSON string, parses it into a WidgetEvent with Gson and
 * branches on its type. Depending on the type, it records an action through ActivityName, cancels
 * the auto-close runnable kept in the shared ActivityInstanceClass handler and runnable fields,
 * starts a Play in-app review, or finishes the Activity.
 */
package co.lanralia.feedback.presentation.activities

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LoggerHelper
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.model.WidgetEvent
import co.lanralia.feedback.presentation.activities.LanraliaActivity.ActivityInstanceClass
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson

class WebAppInterface(
    private var mContext: Activity,
    private var webView: WebView
) {
    /**
     * JavaScript bridge calls arrive off the main thread, so the layout change is posted with
     * runOnUiThread. For example, "120" on a screen with density 2.75 becomes 330 pixels, because
     * toInt truncates the product.
     */
    @JavascriptInterface
    fun resize(height: String) {
        // Ignore values that are not valid numbers
        try {
            // This parse only validates the input; the value is parsed again inside the UI block.
            height.toFloat()
        }catch (ex:Exception){
            return
        }

        mContext.runOnUiThread {
            val params = webView.layoutParams
            params.height = (height.toFloat() * mContext.resources.displayMetrics.density).toInt()
            webView.layoutParams = params
        }
    }

    @JavascriptInterface
    fun receiveMessage(data: String): Boolean {
        LoggerHelper.log(TAG, "=== receiveMessage CALLED ===")
        LoggerHelper.log(TAG, "Raw data received: $data")

        // Strip the surrounding quotes and the escape backslashes
        val eventData = data.substring(1, data.length - 1).replace("\\", "")
        LoggerHelper.log(TAG, "Processed eventData: $eventData")

        // The previous step drops the first and last characters and then every backslash, so an
        // input of "{\"type\":\"X\"}" with its outer quotes becomes {"type":"X"}. Input shorter
        // than two characters makes substring throw, and malformed JSON makes Gson throw, so no
        // branch below runs in either case.
        val event = Gson().fromJson(eventData, WidgetEvent::class.java)
        LoggerHelper.log(TAG, "Parsed event: $event")
        LoggerHelper.log(TAG, "Event type: ${event.type}")

        event.type?.let { eventType ->
            LoggerHelper.log(TAG, "Processing event type: $eventType")
            when (eventType) {

                "PSN_REDIRECT_TO_STORE" -> {
                    LoggerHelper.log(TAG, "Action: REDIRECT_TO_STORE triggered")
                    // The pending auto-close is cancelled so the Activity stays open during the
                    // review, but handler and runnable are left set, unlike in the closed branch.
                    ActivityName.setAction(LanraliaActions.REDIRECT_TO_STORE)

                    // Stop any pending auto-close logic
                    ActivityInstanceClass.runnable?.let { ActivityInstanceClass.handler?.removeCallbacks(it) }

                    // Show the in-app store review prompt
                    requestReview()
                }

                "PSN_WEB_WIDGET_CLOSED" -> {
                    LoggerHelper.log(TAG, "Action: PSN_WEB_WIDGET_CLOSED triggered - CLOSING ACTIVITY")
                    ActivityName.setAction(LanraliaActions.CLOSED)
                    // Stop the auto-close timer
                    ActivityInstanceClass.runnable?.let { ActivityInstanceClass.handler?.removeCallbacks(it) }
                    // The shared fields are cleared after removeCallbacks so no later caller can
                    // cancel or reuse a runnable that belongs to this finishing Activity.
                    ActivityInstanceClass.handler = null
                    ActivityInstanceClass.runnable = null
                    LoggerHelper.log(TAG, "Finishing activity due to PSN_WEB_WIDGET_CLOSED")
                    mContext.finish()
                }

                "PSN_FEEDBACK_SUBMITTED" -> {
                    LoggerHelper.log(TAG, "Action: PSN_FEEDBACK_SUBMITTED triggered")
                    LoggerHelper.log(TAG, "Event hasChat: ${event.hasChat}")
                    // A missing hasChat is treated the same as false.
                    if (event.hasChat == null || event.hasChat == false) {
                        // After the 3000 ms delay, the action is set to SEND_FEEDBACK and the
                        // Activity is finished. Any timer still stored in ActivityInstanceClass is
                        // cancelled and cleared first.
                        LoggerHelper.log(TAG, "No chat, will close after 3 seconds")
                        // Auto-close 3 seconds after feedback
                        Handler(Looper.getMainLooper()).postDelayed({
                            LoggerHelper.log(TAG, "Delayed close after feedback submission")
                            ActivityInstanceClass.runnable?.let { ActivityInstanceClass.handler?.removeCallbacks(it) }
                            ActivityName.setAction(LanraliaActions.SEND_FEEDBACK)
                            ActivityInstanceClass.handler = null
                            ActivityInstanceClass.runnable = null
                            LoggerHelper.log(TAG, "Finishing activity after feedback submission")
                            mContext.finish()
                        }, 3000)
                    } else {
                        LoggerHelper.log(TAG, "Has chat, not closing activity")
                        // With chat present, only the auto-close timer is stopped, and the
                        // Activity remains open.
                        ActivityInstanceClass.runnable?.let { ActivityInstanceClass.handler?.removeCallbacks(it) }
                    }
                }
                else -> {
                    LoggerHelper.log(TAG, "Undefined Event type: $eventType")
                }
            }
        } ?: run {
            LoggerHelper.log(TAG, "ERROR: Event type is null!")
        }

        LoggerHelper.log(TAG, "=== receiveMessage COMPLETED ===")
        // True is returned on every path that reaches this point, including unknown or null types.
        return true
    }

    /**
     * Requests and launches the Google Play in-app review flow.
     */
    private fun requestReview() {
        // If requestReviewFlow fails, nothing is launched and no error is reported. The listener
        // on the launch flow does nothing after it completes.
        val reviewManager = ReviewManagerFactory.create(mContext)
        val request = reviewManager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(mContext, reviewInfo)

                flow.addOnCompleteListener {
                    // Nothing to do once the review flow has finished
                }
            }
        }
    }

    companion object {
        private const val TAG = "LanraliaWebInterface"
    }
}
