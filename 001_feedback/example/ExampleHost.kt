/*
 * The start: a small host app run under Robolectric (the Android host here) against the survey API
 * stand-in in stubs/. Run it with: mvn -B -ntp -f 001_feedback/pom.xml test -Dtest=ExampleHost
 */
package co.lanralia.feedback.example

import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.lanralia.feedback.R
import co.lanralia.feedback.data.helper.ActionListener
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.helper.ViewMode
import co.lanralia.feedback.data.model.LanraliaCustomer
import co.lanralia.feedback.data.model.Title
import co.lanralia.feedback.managers.LanraliaSDK
import co.lanralia.feedback.managers.LanraliaSDKManager
import co.lanralia.feedback.presentation.activities.LanraliaActivity
import co.lanralia.feedback.stubs.SurveyApiStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric supplies the Android classes on the JVM; the one test runs init, show and track in
 * that order against a SurveyApiStub server, and waits after each because the SDK answers
 * asynchronously.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        // Sends android.util.Log output to standard output so it appears in the console of the
        // run.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()

        // Robolectric's device reports no internet until told otherwise.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are bound to the network that activeNetwork returns, so a check on the
        // active network finds internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        // use stops the server when the block ends, including when a check throws.
        SurveyApiStub().use { api ->
            var done = false
            // All URLs point at the stub's local port, picked at random when the server starts;
            // the feedback and event URLs get fixed paths under it.
            val manager = LanraliaSDKManager.Builder(app)
                .setApplicationId(api.appId)
                .setAccessKey(api.accessKey)
                .setCode("welcome")
                .setApiUrl(api.url)
                .setFeedbackUrl("${api.url}/survey")
                .setEventUrl("${api.url}/events")
                .setCloseStatusCallback(object : ActionListener {
                    override fun action(action: LanraliaActions) {
                        println("Host heard: $action (${action.actionDescription})")
                        // Any action sets done, so the wait after init also ends when init reports
                        // a failure.
                        done = true
                    }
                })
                .setDebug(true)
                .build()

            // init returns before the API answers; its outcome reaches the host only through the
            // listener above.
            LanraliaSDK.init(manager)
            waitFor { done }

            // 0xFFFFFFFF is a Long literal in Kotlin, so toInt is needed; it gives -1, the ARGB
            // int of opaque white.
            LanraliaSDK.show(
                ViewMode.DEFAULT,
                Title(text = "How was your visit?", textSize = 18f, textColor = 0xFFFFFFFF.toInt(), backgroundColor = 0xFF1E88E5.toInt()),
                language = "en",
                payload = hashMapOf("screen" to "home"),
                lanraliaCustomer = LanraliaCustomer(name = "Ada", externalId = "customer-7", email = "ada@example.com")
            )
            // peek leaves the Intent in Robolectric's queue, so nextStartedActivity below can
            // still take it.
            waitFor { shadowOf(app).peekNextStartedActivity() != null }

            // Robolectric records started activities; the host launches the one the SDK started.
            val survey = Robolectric.buildActivity(LanraliaActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            // lastLoadedUrl is the address the survey screen gave its WebView.
            println("Survey URL: " + shadowOf(survey.findViewById<WebView>(R.id.full_screen_web_view)).lastLoadedUrl)
            val bar = survey.findViewById<Toolbar>(R.id.toolbar_default)
            // ColorDrawable.color is ARGB, so the blue set above prints as ff1e88e5.
            println(
                "Survey bar: '" + bar.findViewById<TextView>(R.id.toolbar_title_default).text + "' on #" +
                    Integer.toHexString((bar.background as ColorDrawable).color) +
                    ", close button '" + bar.findViewById<TextView>(R.id.closeButton).text + "'"
            )

            LanraliaSDK.track("purchase", hashMapOf("order" to "42"), LanraliaCustomer(externalId = "customer-7"))
            // The stub records each POST outside its trigger path as an event, so this waits until
            // track's request has reached it.
            waitFor { api.events.isNotEmpty() }
            println("Survey API received: ${api.events.first()}")
        }
    }

    /** Retrofit answers on OkHttp's thread here, so the host waits for the answer. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is checked first, so one that already holds returns without idling.
        while (!condition() && System.currentTimeMillis() < end) {
            // The test thread is Robolectric's main thread, so work posted to the main looper,
            // such as Retrofit callbacks, runs only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            // Leaves time for OkHttp's thread to receive the answer.
            Thread.sleep(20)
        }
        // One last check after the deadline; if it is still false, an IllegalStateException fails
        // the run.
        check(condition()) { "no answer within 10 s" }
    }
}
