/*
 * Drives LanraliaActivity under Robolectric, launching it each time with the Intent that
 * LanraliaSDK.show produced for a code. It checks the full-screen bar and the loaded URL, the
 * bottom-sheet dialog with its touch, key and drag handling, and the JavaScript bridge's messages
 * and timers. It also covers the file chooser round trip and the action reported when the screen
 * is destroyed. Time passes only when the paused main looper is idled for set durations, so the
 * activity's delays show up as exact idleFor thresholds.
 */
package co.lanralia.feedback.presentation.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.lanralia.feedback.R
import co.lanralia.feedback.SdkTest
import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.helper.LanraliaSharedPrefHelper
import co.lanralia.feedback.data.helper.ViewMode
import co.lanralia.feedback.data.model.LanraliaCustomer
import co.lanralia.feedback.data.model.Title
import co.lanralia.feedback.managers.LanraliaSDK
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LanraliaActivityTest : SdkTest() {

    /** Launches the survey screen that LanraliaSDK.show starts for this code. */
    private fun launch(
        code: String,
        viewMode: ViewMode = ViewMode.DEFAULT,
        title: Title? = null,
        lang: String? = null
    ): ActivityController<LanraliaActivity> {
        // show uses the installed manager, so setting it here chooses the code whose detail and
        // trigger the screen gets.
        LanraliaSDK.manager = manager(code)
        val intent = shown(outcome {
            LanraliaSDK.show(viewMode, title, lang, hashMapOf("screen" to "home"), LanraliaCustomer(externalId = "customer-7"))
        })
        // Cleared after show, so later checks see only what the screen itself reports.
        actions.clear()
        // setup() runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(LanraliaActivity::class.java, intent).setup()
    }

    private fun LanraliaActivity.webView(): WebView = findViewById(R.id.full_screen_web_view)

    /**
     * "Android" is the name the activity registered its bridge under in the WebView.
     */
    private fun bridge(activity: LanraliaActivity) =
        shadowOf(activity.webView()).getJavascriptInterface("Android") as WebAppInterface

    /** A widget event as the page's listener hands it on: JSON.stringify of the posted JSON. */
    private fun message(vararg fields: Pair<String, Any>) = Gson().let { it.toJson(it.toJson(mapOf(*fields))) }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that time.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun fullScreenStylesTheBarAndLoadsTheSurvey() {
        // The arguments are text, size, style, text colour and background colour, as the asserts
        // below read them back.
        val title = Title("How was it?", 22f, Typeface.BOLD, Color.WHITE, Color.BLUE)
        val activity = launch("once", title = title, lang = "TR").get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar_default)
        val titleView = activity.findViewById<TextView>(R.id.toolbar_title_default)
        val closeButton = activity.findViewById<TextView>(R.id.closeButton)

        assertEquals("How was it?", titleView.text.toString())
        // textSize is in pixels, so 22 sp is multiplied by scaledDensity.
        assertEquals(22f * activity.resources.displayMetrics.scaledDensity, titleView.textSize, 0.01f)
        assertEquals(Typeface.BOLD, titleView.typeface.style)
        assertEquals(Color.WHITE, titleView.currentTextColor)
        assertEquals(Color.BLUE, (toolbar.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, toolbar.visibility)
        // With lang "TR" the close label is "Kapat", and with "en" it is "Close".
        assertEquals("Kapat", closeButton.text.toString())
        // The close colour differs by code (#43A047 here, #1E88E5 for "welcome" below), so it
        // comes from that code's fetched data.
        assertEquals(Color.parseColor("#43A047"), closeButton.currentTextColor)
        // The feedback URL is followed by node and flow ids from the detail, the customer's
        // externalId as creator_id, lang as given (upper case kept) and the Base64 payload from
        // the Intent.
        assertEquals(
            "${api.url}/survey?node_id=node-300&creator_id=customer-7&flow_id=flow-300&lang=TR&responses=" +
                activity.intent.getStringExtra("base64String"),
            shadowOf(activity.webView()).lastLoadedUrl
        )
        // Launching the screen is what records the display-once mark for the code.
        assertTrue(LanraliaSharedPrefHelper.readDisplayOnce("once", 24))
        assertEquals(listOf(LanraliaActions.OPENED), actions)
        closeButton.performClick()
        // The close button finishes the full-screen activity.
        assertTrue(activity.isFinishing)

        // A blank title hides the bar; a bad primary colour is skipped.
        val plain = launch("checkout", lang = "en").get()
        // No title was passed for this launch, so the bar is gone.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.toolbar_default).visibility)
        assertEquals("Close", plain.findViewById<TextView>(R.id.closeButton).text.toString())
        assertFalse(plain.isFinishing)
    }

    @Test
    fun bottomSheetShowsTheSurveyInADialogThatClosesTheScreen() {
        val title = Title("Quick question", 18f, Typeface.NORMAL, Color.BLACK, Color.YELLOW)
        val activity = launch("welcome", ViewMode.BOTTOM_SHEET, title, "tr").get()
        // getLatestDialog is the dialog shown last, here the survey sheet.
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        // Whether an outside touch cancels the sheet depends on the code: true for "welcome",
        // false for "once" below.
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside)
        assertEquals("Quick question", dialog.findViewById<TextView>(R.id.toolbar_title)!!.text.toString())
        assertEquals(Color.YELLOW, (dialog.findViewById<Toolbar>(R.id.toolbar)!!.background as ColorDrawable).color)
        val closeButton = dialog.findViewById<TextView>(R.id.closeButton)!!
        assertEquals("Kapat", closeButton.text.toString())
        assertEquals(Color.parseColor("#1E88E5"), closeButton.currentTextColor)

        // A touch on the sheet is no outside touch; a key other than back keeps the sheet, and back
        // goes back in the page while it has history.
        idleFor(100)
        // Child 0 of the design_bottom_sheet frame is the sheet's content; a DOWN at (10, 10)
        // falls inside it.
        val sheet = dialog.findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0)
        val time = SystemClock.uptimeMillis()
        sheet.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        val webView = dialog.findViewById<WebView>(R.id.webView)!!
        // With canGoBack true, BACK calls goBack on the page instead of closing; the volume key
        // does nothing, so exactly one goBack runs and the dialog stays open.
        shadowOf(webView).setCanGoBack(true)
        listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_BACK).forEach {
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(dialog.isShowing)
        assertEquals(listOf(LanraliaActions.OPENED), actions)
        // ActivityName.action stays null while the sheet is open.
        assertNull(ActivityName.action)

        // Closing through the button dismisses the dialog, records CLOSED and finishes the
        // activity in one step.
        closeButton.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(LanraliaActions.CLOSED, ActivityName.action)
        assertTrue(activity.isFinishing)

        launch("once", ViewMode.BOTTOM_SHEET)
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside)
    }

    @Test
    fun aDragOnTheSheetsWebViewMovesTheSheet() {
        launch("welcome", ViewMode.BOTTOM_SHEET)
        idleFor(100)
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val webView = dialog.findViewById<WebView>(R.id.webView)!!
        val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)!!
        // The sheet's top is read before the drag to measure the move.
        val top = sheet.top

        val time = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        // The finger goes from y 300 to y 200, so NestedScrollWebView offers dy = 100 to the sheet
        // before the page scrolls.
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 10f, 200f, 0))
        assertEquals(BottomSheetBehavior.STATE_DRAGGING, dialog.behavior.state)
        // The sheet took all 100 px: its top moved up by 100 and its behavior is dragging.
        assertEquals(top - 100, sheet.top)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun theBridgeActsOnTheWidgetsMessages() {
        val closed = launch("welcome").get()
        // message sends the map as JSON text wrapped once more as a JSON string, with escaped
        // quotes. The close message is acted on at once and receiveMessage returns true.
        assertTrue(bridge(closed).receiveMessage(message("type" to "PSN_WEB_WIDGET_CLOSED")))
        assertEquals(LanraliaActions.CLOSED, ActivityName.action)
        assertTrue(closed.isFinishing)

        val submitted = launch("welcome").get()
        bridge(submitted).receiveMessage(message("type" to "PSN_FEEDBACK_SUBMITTED", "has_chat" to false))
        // After a submit without chat the screen is still open at 2.9 s and finished by 3.1 s.
        idleFor(2_900)
        assertFalse(submitted.isFinishing)
        idleFor(200)
        assertEquals(LanraliaActions.SEND_FEEDBACK, ActivityName.action)
        assertTrue(submitted.isFinishing)

        val chatting = launch("welcome").get()
        bridge(chatting).receiveMessage(message("type" to "PSN_FEEDBACK_SUBMITTED", "has_chat" to true))
        // With has_chat true the screen stays open past the delay that closes it otherwise.
        idleFor(3_100)
        assertFalse(chatting.isFinishing)

        bridge(chatting).receiveMessage(message("type" to "PSN_REDIRECT_TO_STORE"))
        idleFor(100)
        // The redirect message only records REDIRECT_TO_STORE; nothing here checks that it closes
        // the screen.
        assertEquals(LanraliaActions.REDIRECT_TO_STORE, ActivityName.action)

        val webView = chatting.webView()
        val height = webView.layoutParams.height
        // A height that is not a number leaves the layout height as it was, and no exception
        // reaches the test.
        bridge(chatting).resize("not a number")
        idleFor(300)
        assertEquals(height, webView.layoutParams.height)
        bridge(chatting).resize("100")
        idleFor(300)
        val density = Resources.getSystem().displayMetrics.density
        // At density 3, resize("100") gives (100 * 3 + 2).toInt() + 400 = 702 px.
        assertEquals((100 * density + 2).toInt() + 400, webView.layoutParams.height)
    }

    @Test
    fun theFileChooserHandsThePickedImageToThePage() {
        val activity = launch("welcome").get()
        // The activity installs its own WebChromeClient on the survey WebView.
        val chromeClient = shadowOf(activity.webView()).webChromeClient!!
        // Minimal chooser parameters asking to open one image.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        val image = Uri.parse("content://media/external/images/1")

        // Returning true means the activity will deliver a result to the callback.
        assertTrue(chromeClient.onShowFileChooser(activity.webView(), callback, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The activity builds its own GET_CONTENT request for images and does not use
        // createIntent's Intent.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // RESULT_OK with a data URI hands the page an array holding just that URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), picked.single())

        chromeClient.onShowFileChooser(activity.webView(), callback, params)
        // A cancelled pick calls the callback with null, so the page's request is still answered.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked.last())
    }

    @Test
    fun closingTheScreenReportsHowItWasClosed() {
        launch("welcome").destroy()
        // Destroying a screen that recorded no action reports OUTSIDE to the host's listener.
        assertEquals(LanraliaActions.OUTSIDE, actions.last())

        val controller = launch("welcome")
        bridge(controller.get()).receiveMessage(message("type" to "PSN_REDIRECT_TO_STORE"))
        controller.destroy()
        // On destroy the screen reports the action the bridge recorded, not OUTSIDE.
        assertEquals(LanraliaActions.REDIRECT_TO_STORE, actions.last())
    }
}
