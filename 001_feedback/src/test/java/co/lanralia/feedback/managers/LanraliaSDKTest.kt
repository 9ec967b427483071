/*
 * Tests LanraliaSDK's public calls end to end against SurveyApiStub, through SdkTest. init fetches
 * and caches a code's detail. show either starts LanraliaActivity or reports why it held back,
 * healthCheck answers yes or no without starting anything, track posts an event and clearAction
 * wipes the stored state. Several checks depend on per-code trigger counts that the server keeps
 * across calls in one test, so their order matters.
 */
package co.lanralia.feedback.managers

import android.content.Intent
import android.util.Base64
import co.lanralia.feedback.SdkTest
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.helper.ViewMode
import co.lanralia.feedback.data.manager.LanraliaSharedPrefManager
import co.lanralia.feedback.data.model.LanraliaCustomer
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.Title
import co.lanralia.feedback.data.network.LanraliaRetrofitManager
import co.lanralia.feedback.presentation.activities.LanraliaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanraliaSDKTest : SdkTest() {

    /**
     * Passes only the code, so every other argument of show takes its default.
     */
    private fun show(code: String) = outcome { LanraliaSDK.show(code = code) }

    private fun healthCheck(code: String? = null, customer: LanraliaCustomer? = null): Boolean {
        var result: Boolean? = null
        LanraliaSDK.healthCheck(lanraliaCustomer = customer, code = code) { result = it }
        // await fails the test if no answer came, so result is set when !! runs.
        await { result != null }
        return result!!
    }

    @Test
    fun initFetchesAndCachesTheSurveyDetail() {
        assertEquals(LanraliaActions.INIT_SUCCESS, initialized())
        // MobileSdk.getInstance() holds the detail that init cached.
        assertEquals("node-100", MobileSdk.getInstance()?.nodeId)
        assertEquals("flow-100", MobileSdk.getInstance()?.mobileChannel?.flowId)
        // An API URL with a path keeps it before each endpoint.
        LanraliaSDK.manager = manager(apiUrl = "${api.url}/api")
        // Retrofit's request() only builds the request without sending it, which is enough to
        // check the URL.
        val detail = LanraliaRetrofitManager.getInstance().ensureService()!!.getSdkDetail(emptyMap())
        assertEquals("${api.url}/api/public/v1/mobile_sdks/code/detail", detail.request().url().toString())

        // The stub answers a wrong access key with 401, which init reports as INIT_FAILED.
        assertEquals(LanraliaActions.INIT_FAILED, outcome { LanraliaSDK.init(manager(accessKey = "wrong-key")) })
        online(false)
        // Without internet init also reports INIT_FAILED.
        assertEquals(LanraliaActions.INIT_FAILED, initialized())
    }

    @Test
    fun showStartsTheSurveyWithItsSettings() {
        initialized()
        // Positional arguments: view mode, title, language, payload and customer.
        val intent = shown(outcome {
            LanraliaSDK.show(
                ViewMode.BOTTOM_SHEET, Title(text = "Tell us"), "tr",
                hashMapOf("screen" to "home"), LanraliaCustomer(externalId = "customer-7")
            )
        })
        assertEquals(LanraliaActivity::class.java.name, intent.component?.className)
        assertEquals("welcome", intent.getStringExtra("code"))
        assertEquals("tr", intent.getStringExtra("lang"))
        // The payload map is wrapped in a one-element JSON array before Base64, so
        // {"screen":"home"} arrives as [{"screen":"home"}].
        assertEquals("""[{"screen":"home"}]""", String(Base64.decode(intent.getStringExtra("base64String"), Base64.DEFAULT)))
        // The view mode travels as its id; the -1 default makes a missing extra fail.
        assertEquals(ViewMode.BOTTOM_SHEET.id, intent.getIntExtra("defaultViewMode", -1))
        assertEquals("Tell us", intent.getStringExtra("titleText"))

        // A code other than init's fetches that code's detail afresh.
        assertEquals("once", shown(show("once")).getStringExtra("code"))
        assertEquals("node-300", MobileSdk.getInstance()?.nodeId)
    }

    @Test
    fun showHoldsBackASurveyThatMayNotShow() {
        initialized()
        assertEquals(LanraliaActions.CHANNEL_PASSIVE, show("retired"))

        val answered = LanraliaCustomer(externalId = "customer-9")
        // The stub hides the widget with prevent_multiple_feedback for a customer it lists as
        // having given feedback, and healthCheck then gives false as well.
        assertEquals(LanraliaActions.PREVENT_MULTIPLE_FEEDBACK, outcome { LanraliaSDK.show(lanraliaCustomer = answered) })
        assertFalse(healthCheck(customer = answered))

        // The stub counts triggers per code, so the first show of "checkout" starts the survey and
        // the second is over quota.
        shown(show("checkout"))
        assertEquals(LanraliaActions.CHANNEL_QUOTA_EXCEEDED, show("checkout"))

        // The survey screen has to be set up before a second show of "once" is refused with
        // DISPLAY_ONCE.
        Robolectric.buildActivity(LanraliaActivity::class.java, shown(show("once"))).setup()
        assertEquals(LanraliaActions.DISPLAY_ONCE, show("once"))

        val outcomes = (1..8).map { show("sampled") }
        // The indices are 1-based and read outcomes[it - 1], so calls 1, 5 and 8 of the eight
        // started the survey.
        assertEquals(listOf(1, 5, 8), (1..8).filter { outcomes[it - 1] is Intent })
        assertTrue(outcomes.filterNot { it is Intent }.all { it == LanraliaActions.DISPLAY_RATE_LIMITED })
    }

    @Test
    fun healthCheckTellsWhetherASurveyWouldShow() {
        initialized()
        assertTrue(healthCheck())
        // A health check that passes still starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(healthCheck("retired"))
        assertTrue(healthCheck("checkout"))
        // The first check of "checkout" uses up its trigger quota on the stub, so the second gives
        // false.
        assertFalse(healthCheck("checkout"))
    }

    @Test
    fun trackPostsTheEventToTheEventUrl() {
        initialized()
        LanraliaSDK.track("purchase", hashMapOf("order" to "42"), LanraliaCustomer(externalId = "customer-7"))
        await { api.events.isNotEmpty() }
        // single() also checks that exactly one event was posted.
        val event = api.events.single()
        assertEquals("purchase", event.get("event").asString)
        assertEquals("42", event.getAsJsonObject("payload").get("order").asString)
        // The customer's externalId is sent under the key external_id.
        assertEquals("customer-7", event.getAsJsonObject("customer").get("external_id").asString)
    }

    @Test
    fun clearActionForgetsWhatTheSdkStored() {
        initialized()
        Robolectric.buildActivity(LanraliaActivity::class.java, shown(show("once"))).setup()
        // Keys expected in preferences after init and one displayed "once" survey.
        val stored = listOf("LANRALIA_MOBILE_CACHE", "LANRALIA_TRIGGER_CACHE", "display_once_once")
        val preferences = LanraliaSharedPrefManager.instance!!
        // The key is passed as the assertion message, so a failure names it.
        stored.forEach { assertNotNull(it, preferences.readObject(it, Any::class.java)) }

        LanraliaSDK.clearAction()
        stored.forEach { assertNull(it, preferences.readObject(it, Any::class.java)) }
        // clearAction also drops the cached detail held in memory.
        assertNull(MobileSdk.getInstance())
    }
}
