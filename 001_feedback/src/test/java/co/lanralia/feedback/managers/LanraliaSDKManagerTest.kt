/*
 * Checks LanraliaSDKManager.Builder. Each setter's value reaches the built manager, and the
 * context comes back through weakContext. Setters given empty or null values throw
 * IllegalArgumentException, while a builder with nothing set still builds, with an empty code and
 * debug off.
 */
package co.lanralia.feedback.managers

import co.lanralia.feedback.data.helper.ActionListener
import co.lanralia.feedback.data.helper.LanraliaActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanraliaSDKManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun builderKeepsTheSettings() {
        val listener = object : ActionListener {
            override fun action(action: LanraliaActions) {}
        }
        val manager = LanraliaSDKManager.Builder(context)
            .setApplicationId("app")
            .setAccessKey("key")
            .setCode("code")
            .setApiUrl(" http://127.0.0.1:8080/ ")
            .setFeedbackUrl("http://127.0.0.1:8080/survey")
            .setEventUrl("http://127.0.0.1:8080/events")
            .setCloseStatusCallback(listener)
            .setDebug(true)
            .build()

        // assertSame: the manager holds this very application object.
        assertSame(context, manager.weakContext.get())
        assertEquals("app", manager.applicationId)
        assertEquals("key", manager.accessKey)
        assertEquals("code", manager.code)
        assertEquals("http://127.0.0.1:8080", manager.apiUrl)
        assertEquals("http://127.0.0.1:8080/survey", manager.feedbackUrl)
        assertEquals("http://127.0.0.1:8080/events", manager.eventUrl)
        assertSame(listener, manager.closeStatusActionListener)
        assertTrue(manager.isDebug)

        // build() does not throw without settings, so the checks live only in the setters.
        val unset = LanraliaSDKManager.Builder(context).build()
        assertEquals("", unset.code)
        assertFalse(unset.isDebug)
    }

    @Test
    fun builderRefusesEmptySettings() {
        val builder = LanraliaSDKManager.Builder(context)
        // Each setter throws at the call itself, before build is reached.
        assertThrows(IllegalArgumentException::class.java) { builder.setApplicationId("") }
        assertThrows(IllegalArgumentException::class.java) { builder.setAccessKey(null) }
        assertThrows(IllegalArgumentException::class.java) { builder.setCode("") }
        assertThrows(IllegalArgumentException::class.java) { builder.setApiUrl("") }
        assertThrows(IllegalArgumentException::class.java) { builder.setFeedbackUrl(null) }
    }
}
