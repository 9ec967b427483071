/*
 * Collects the SDK's settings through a chained Builder and turns them into one read-only
 * LanraliaSDKManager. Each setter except setDebug, setEventUrl and setCloseStatusCallback passes
 * its value through LanraliaSDKHelper.checkNotEmpty before storing it. build() hands the Builder
 * to the constructor, which copies every field and turns anything left null into an empty string,
 * or into false for isDebug. The context is kept only through a weak reference.
 */
package co.lanralia.feedback.managers

import android.content.Context
import co.lanralia.feedback.data.helper.ActionListener
import co.lanralia.feedback.data.helper.LanraliaSDKHelper
import java.lang.ref.WeakReference

class LanraliaSDKManager(builder: Builder) {
    // region Variables
    val weakContext: WeakReference<Context>
    val applicationId: String
    val accessKey: String
    val code: String
    val apiUrl: String
    val feedbackUrl: String
    val eventUrl: String
    val closeStatusActionListener: ActionListener?
    val isDebug: Boolean
    // endregion

    // region Constructor
    init {
        this.weakContext = WeakReference(builder.context)
        // A setter that was never called leaves its value null, so the manager sees an empty
        // string rather than null.
        this.applicationId = builder.applicationId ?: ""
        this.accessKey = builder.accessKey ?: ""
        this.code = builder.code ?: ""
        this.apiUrl = builder.apiUrl ?: ""
        this.feedbackUrl = builder.feedbackUrl ?: ""
        this.eventUrl = builder.eventUrl ?: ""
        this.closeStatusActionListener = builder.closeStatusActionListener
        this.isDebug = builder.isDebug ?: false
    }
    // endregion

    // region Builder
    class Builder(val context: Context) {
        internal var applicationId: String? = null
        internal var accessKey: String? = null
        internal var code: String? = null
        internal var apiUrl: String? = null
        internal var feedbackUrl: String? = null
        internal var eventUrl: String? = null
        internal var closeStatusActionListener: ActionListener? = null
        /**
         * Nullable so that "never set" can be told apart from false; the constructor maps null to
         * false.
         */
        internal var isDebug: Boolean? = null

        fun setDebug(debug: Boolean): Builder {
            this.isDebug = debug
            return this
        }

        fun setApplicationId(appId: String?): Builder {
            this.applicationId =
                LanraliaSDKHelper.checkNotEmpty(appId, "application id cannot be empty")
            return this
        }

        fun setAccessKey(accessKey: String?): Builder {
            this.accessKey = LanraliaSDKHelper.checkNotEmpty(accessKey, "access key cannot be empty")
            return this
        }

        fun setCode(code: String?): Builder {
            this.code = LanraliaSDKHelper.checkNotEmpty(code, "code cannot be empty")
            return this
        }

        fun setApiUrl(apiUrl: String?): Builder {
            this.apiUrl =
                LanraliaSDKHelper.checkNotEmpty(apiUrl, "api url cannot be empty")!!.trim().trimEnd('/')
            return this
        }

        fun setFeedbackUrl(feedbackUrl: String?): Builder {
            this.feedbackUrl =
                LanraliaSDKHelper.checkNotEmpty(feedbackUrl, "feedback url cannot be empty")
            return this
        }

        fun setEventUrl(eventUrl: String?): Builder {
            // Unlike the other URL setters, this value is stored as given, null included, and ends
            // up as "" in the manager.
            this.eventUrl = eventUrl
            return this
        }

        fun setCloseStatusCallback(actionListener: ActionListener): Builder {
            this.closeStatusActionListener = actionListener
            return this
        }

        /**
         * Nothing here checks that the required setters were called; any unset string reaches the
         * manager as "".
         */
        fun build(): LanraliaSDKManager {
            return LanraliaSDKManager(this)
        }
    }
    // endregion
}
