/*
 * Connects JavaScript in a WebView to its hosting Activity. The page calls resize to animate the
 * WebView's height and calls receiveMessage to report widget events. receiveMessage unwraps and
 * parses the payload with Gson into a WidgetEvent and records a LanraliaActions value in
 * ActivityName.action. It also cancels the runnable shared through
 * LanraliaActivity.ActivityInstanceClass, then either finishes the activity or starts the Play
 * in-app review flow. Bridge calls arrive off the UI thread, so view and lifecycle work goes
 * through runOnUiThread or a main-looper Handler.
 */
package co.lanralia.feedback.presentation.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LoggerHelper
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.model.WidgetEvent

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson

/**
 * mContext is both the Activity that gets finished and the context for the review manager, and
 * webView is the view whose layout height resize changes.
 */
internal class WebAppInterface(private val mContext: Activity, private val webView: WebView) {
    companion object {
        private const val TAG = "LanraliaWebInterface"
    }

    @JavascriptInterface
    fun resize(height: String){
        // A value that is not a number returns here silently. A decimal such as "12.5" is kept.
        try{
            height.toFloat()
        } catch (e: Exception){
            return
        }

        mContext.runOnUiThread {
            val displayMetrics=Resources.getSystem().displayMetrics
            val screenHeight=Resources.getSystem().displayMetrics.heightPixels
            val scale = displayMetrics.density
            val layoutParams = webView.layoutParams
            try {
                // The animation runs from the current layout height to the page height times
                // density, plus 2, truncated, plus 400; for example "300" at density 2.0 gives 300
                // * 2 + 2 = 602, then 602 + 400 = 1002 px.
                val anim = ValueAnimator.ofInt(layoutParams.height, (height.toFloat() * scale + 2).toInt()+400)
                anim.addUpdateListener{ valueAnimator: ValueAnimator ->
                    val animatedHeight = valueAnimator.animatedValue as Int
                    // Frames at or above the screen height minus 300 are skipped. On a 2000 px
                    // screen the height stays at the last frame below 1700.
                    if(animatedHeight < screenHeight - 300){
                        layoutParams.height = animatedHeight
                        webView.layoutParams = layoutParams
                    }
                }
                anim.duration = 200
                anim.start()
            }catch (e: Exception){
                LoggerHelper.log(TAG, e.message.toString())
            }
        }
    }

    @JavascriptInterface
    fun receiveMessage(data: String): Boolean {
        LoggerHelper.log(TAG, "=== receiveMessage CALLED ===")
        LoggerHelper.log(TAG, "Raw data received: $data")

        // This drops the first and last characters, such as the quotes around a string-encoded
        // JSON payload, and removes every backslash, including any inside values. Input shorter
        // than two characters makes substring throw.
        val eventData: String = data.substring(1, data.length - 1).replace("\\", "")

        LoggerHelper.log(TAG, "Processed eventData: $eventData")

        val gson = Gson()
        // Malformed JSON makes fromJson throw, and the exception is not caught here.
        val event = gson.fromJson(eventData, WidgetEvent::class.java)

        LoggerHelper.log(TAG, "Parsed event: $event")
        LoggerHelper.log(TAG, "Event type: ${event.type}")

        if (event.type != null) {
            LoggerHelper.log(TAG, "Processing event type: ${event.type}")

            when (event.type) {
                "PSN_WEB_WIDGET_CLOSED" -> {
                    LoggerHelper.log(TAG, "Action: PSN_WEB_WIDGET_CLOSED triggered - CLOSING ACTIVITY")
                    ActivityName.action = LanraliaActions.CLOSED

                    // Clean up handlers
                    if (LanraliaActivity.ActivityInstanceClass.handler != null && LanraliaActivity.ActivityInstanceClass.runnable != null) {
                        // This stops the runnable pending on the shared handler. The two
                        // references are then cleared so later checks skip it.
                        LanraliaActivity.ActivityInstanceClass.handler?.removeCallbacks(LanraliaActivity.ActivityInstanceClass.runnable!!)
                    }
                    LanraliaActivity.ActivityInstanceClass.handler = null
                    LanraliaActivity.ActivityInstanceClass.runnable = null

                    LoggerHelper.log(TAG, "Finishing activity due to PSN_WEB_WIDGET_CLOSED")
                    mContext.finish()
                }

                "PSN_FEEDBACK_SUBMITTED" -> {
                    LoggerHelper.log(TAG, "Action: PSN_FEEDBACK_SUBMITTED triggered")
                    LoggerHelper.log(TAG, "Event hasChat: ${event.hasChat}")

                    val hasChat = event.hasChat

                    // A null hasChat is treated like false, so the activity closes.
                    if (hasChat != null && hasChat) {
                        LoggerHelper.log(TAG, "Has chat, not closing activity")
                        // Don't close - chat is active
                        if (LanraliaActivity.ActivityInstanceClass.handler != null && LanraliaActivity.ActivityInstanceClass.runnable != null) {
                            // Only the pending runnable is cancelled here. The handler references,
                            // ActivityName.action and the activity stay as they are.
                            LanraliaActivity.ActivityInstanceClass.handler?.removeCallbacks(LanraliaActivity.ActivityInstanceClass.runnable!!)
                        }
                    } else {
                        LoggerHelper.log(TAG, "No chat, will close after 3 seconds")
                        // Close after a brief delay
                        Handler(Looper.getMainLooper()).postDelayed({
                            LoggerHelper.log(TAG, "Delayed close after feedback submission")

                            // Clean up handlers
                            if (LanraliaActivity.ActivityInstanceClass.handler != null && LanraliaActivity.ActivityInstanceClass.runnable != null) {
                                LanraliaActivity.ActivityInstanceClass.handler?.removeCallbacks(LanraliaActivity.ActivityInstanceClass.runnable!!)
                            }

                            ActivityName.action = LanraliaActions.SEND_FEEDBACK
                            LanraliaActivity.ActivityInstanceClass.handler = null
                            LanraliaActivity.ActivityInstanceClass.runnable = null

                            // Close the activity after feedback submission
                            LoggerHelper.log(TAG, "Finishing activity after feedback submission")
                            mContext.finish()
                        }, 3000) // 3 seconds delay
                    }
                }

                "PSN_REDIRECT_TO_STORE" -> {
                    LoggerHelper.log(TAG, "Action: REDIRECT_TO_STORE triggered")
                    ActivityName.action = LanraliaActions.REDIRECT_TO_STORE

                    // Clean up handlers
                    if (LanraliaActivity.ActivityInstanceClass.handler != null && LanraliaActivity.ActivityInstanceClass.runnable != null) {
                        // Unlike the close paths, this leaves the handler references set and does
                        // not finish the activity.
                        LanraliaActivity.ActivityInstanceClass.handler?.removeCallbacks(LanraliaActivity.ActivityInstanceClass.runnable!!)
                    }

                    requestReview()
                }

                else -> {
                    LoggerHelper.log(TAG, "Undefined Event type: ${event.type}")
                }
            }
        } else {
            LoggerHelper.log(TAG, "ERROR: Event type is null!")
        }

        LoggerHelper.log(TAG, "=== receiveMessage COMPLETED ===")
        // The method returns true whenever it ends normally, including for unknown or null event
        // types.
        return true
    }

    //In App Review Code
    private fun requestReview() {
        // requestReviewFlow fetches a ReviewInfo asynchronously, and the review is launched only
        // if that task succeeds. A failed request is ignored, and the launch's completion listener
        // does nothing.
        val reviewManager: ReviewManager = ReviewManagerFactory.create(mContext)
        reviewManager.requestReviewFlow().addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                reviewManager.launchReviewFlow(mContext, reviewInfo)
                    .addOnCompleteListener {
                    }
            }
        }

    }
}
