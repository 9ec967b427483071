/*
 * Checks that ApplicationLifecycleHelper, registered as activity lifecycle callbacks, still
 * reports the resumed activity as currentActivity when a different activity is stopped and
 * destroyed after that one resumed.
 */
package co.lanralia.feedback.data.helper

import android.app.Activity
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationLifecycleHelperTest {

    @Test
    fun theResumedActivityOutlivesALateDestroy() {
        val helper = ApplicationLifecycleHelper()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(helper)
        val first = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        val second = Robolectric.buildActivity(Activity::class.java).setup().pause()
        first.restart().start().resume()
        second.stop().destroy()
        assertSame(first.get(), helper.currentActivity)
    }
}
