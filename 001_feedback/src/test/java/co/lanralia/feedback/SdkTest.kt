/*
 * Plays the host app for the SDK tests. Before each test it starts a fresh SurveyApiStub, marks
 * the device online, installs a manager that points at the stub and resets SDK state, and it stops
 * the server after the test. outcome() turns one asynchronous SDK call into a single result by
 * waiting through await() until a survey activity starts or the listener records an action.
 */
package co.lanralia.feedback

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import co.lanralia.feedback.data.helper.ActionListener
import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.managers.LanraliaSDK
import co.lanralia.feedback.managers.LanraliaSDKManager
import co.lanralia.feedback.stubs.SurveyApiStub
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/** A host app's part in the tests: the survey API stand-in, a manager, the network and waiting. */
abstract class SdkTest {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, since the listener may add to it while the test thread reads and clears
     * it.
     */
    protected val actions = CopyOnWriteArrayList<LanraliaActions>()
    protected lateinit var api: SurveyApiStub

    @Before
    fun startApi() {
        api = SurveyApiStub()
        online(true)
        // LanraliaSDK and ActivityName keep state in objects that outlive a test, so each test
        // resets it; the manager is assigned without init, so no request is sent here.
        LanraliaSDK.manager = manager()
        LanraliaSDK.clearAction()
        ActivityName.action = null
    }

    @After
    fun stopApi() = api.close()

    protected fun manager(code: String = "welcome", accessKey: String = api.accessKey, apiUrl: String = api.url): LanraliaSDKManager =
        LanraliaSDKManager.Builder(app)
            .setApplicationId(api.appId)
            .setAccessKey(accessKey)
            .setCode(code)
            .setApiUrl(apiUrl)
            .setFeedbackUrl("${api.url}/survey")
            .setEventUrl("${api.url}/events")
            .setCloseStatusCallback(object : ActionListener {
                override fun action(action: LanraliaActions) {
                    actions.add(action)
                }
            })
            .build()

    protected fun online(connected: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // With connected false the set stays empty, so the active network reports no internet.
        if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Retrofit answers on OkHttp's thread under Robolectric, so the tests wait for it. */
    protected fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(condition()) { "no answer within 10 s" }
    }

    /** What one SDK call ends in: the Intent of the survey it started, or the action it reported. */
    protected fun outcome(call: () -> Unit): Any {
        // Cleared first, so single() below sees only this call's action.
        actions.clear()
        call()
        await { actions.isNotEmpty() || shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity removes the Intent it returns; when no activity was started,
        // single() throws unless exactly one action arrived.
        return shadowOf(app).nextStartedActivity ?: actions.single()
    }

    /**
     * Throws ClassCastException if init starts an activity instead of reporting an action.
     */
    protected fun initialized(): LanraliaActions = outcome { LanraliaSDK.init(manager()) } as LanraliaActions

    protected fun shown(intent: Any): Intent = intent as Intent
}
