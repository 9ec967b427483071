/*
 * Follows activity lifecycle callbacks to keep a reference to the activity currently in use.
 * Create, start and resume each store the given activity, start and stop write debug lines through
 * LoggerHelper, and destroy clears the references. The callbacks only fire after an instance is
 * registered with the Application.
 */
package co.lanralia.feedback.data.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

internal class ApplicationLifecycleHelper : Application.ActivityLifecycleCallbacks {

    companion object {
        private val TAG = ApplicationLifecycleHelper::class.java.simpleName
    }

    /**
     * Null until the first create, start or resume, and null again after its own activity is
     * destroyed; pausing does not clear it.
     */
    var currentActivity: Activity? = null
    var currentContext: Context? = null

    private fun onApplicationStarted(activity: Activity) {
        currentActivity = activity
        LoggerHelper.log(TAG, "Application Did Start")
    }

    private fun onApplicationResumed(activity: Activity) {
    }

    private fun onApplicationPaused() {
        currentActivity = null
        LoggerHelper.log(TAG, "Application Did Pause")
    }

    private fun onApplicationStopped() {

        LoggerHelper.log(TAG, "Application Did Stop")
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        onApplicationStarted(activity)
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    /**
     * Stop only logs, so currentActivity keeps the stopped activity until another activity
     * replaces it or it is destroyed.
     */
    override fun onActivityStopped(activity: Activity) {
        onApplicationStopped()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Destroying any activity clears currentContext. currentActivity is cleared only when it is the
     * destroyed one, so a late destroy leaves the activity in the foreground.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) this.currentActivity = null
        this.currentContext = null
        LoggerHelper.log(TAG, "Activity Destroyed")
    }
}
