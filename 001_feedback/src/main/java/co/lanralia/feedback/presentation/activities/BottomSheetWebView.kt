/*
 * Inflates a web-view layout into itself and shows itself as the content of a BottomSheetDialog
 * that cannot be cancelled and opens half expanded. The dismiss listener and the close button both
 * lead to close(), and a back release with no page history leads there too by dismissing the
 * dialog. close() dismisses the dialog, records CLOSED in ActivityName.action, cancels the pending
 * runnable held on LanraliaActivity's shared holder and finishes the host activity. A layout
 * listener expands the sheet when the view shrinks, as it does when the keyboard opens. An
 * ACTION_DOWN outside the view's bounds reports OUTSIDE to the manager's close-status listener.
 */
package co.lanralia.feedback.presentation.activities

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.lanralia.feedback.R
import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LocaleHelper
import co.lanralia.feedback.data.helper.LoggerHelper
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.managers.LanraliaSDK
import co.lanralia.feedback.presentation.views.NestedScrollWebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetWebView(
    context: Context,
    activity: Activity,
    private var titleText: String?,
    private var lang: String?
) : FrameLayout(context) {

    // region Companion Object

    class ActivityInstanceClass {
        companion object {
            var handler: Handler? = null
            var runnable: Runnable? = null
        }
    }

    companion object {
        private const val TAG = "BottomSheet"
    }
    // endregion

    // region Variables
    var mContext: Context? = null
    /**
     * Created from the constructor's context; this view becomes its content during init.
     */
    var mBottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context)
    private var closeButton: TextView? = null
    /**
     * Used as the collapsed peek height; BottomSheetBehavior reads it as pixels.
     */
    private val minVisibleHeight: Float = 250f
    private var mActivity: Activity = activity
    // endregion

    // region Bind Views
    init {
        inflate(context, R.layout.bottom_sheet_webview, this)
        Log.d(TAG, "inflateLayout: $mBottomSheetDialog")
        mBottomSheetDialog.setContentView(this)
        // Because the dialog is not cancelable, back presses do not dismiss it by default; the key
        // listener below decides what back does.
        mBottomSheetDialog.setCancelable(false)
        // Taps outside cancel the sheet only when MobileSdk enables it; a missing instance or
        // value counts as false.
        mBottomSheetDialog.setCanceledOnTouchOutside(MobileSdk.getInstance()?.closeOnOutsideClick ?: false)
        setupBottomSheetBehaviour()
        // Stores the handler on LanraliaActivity's holder, the same one close() clears.
        LanraliaActivity.ActivityInstanceClass.handler = Handler(Looper.getMainLooper())
        // Every dismissal, including the one close() itself performs, runs close().
        mBottomSheetDialog.setOnDismissListener {
            close()
        }

        // Only the ACTION_UP of back is acted on, so a single press is handled once rather than on
        // both down and up.
        mBottomSheetDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // webView is looked up with findViewById on each access.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
                // A back release with no page history closes the sheet; other keys leave it open.
                mBottomSheetDialog.dismiss()
            }
            // Returning false lets the dialog continue its default handling of the key.
            false
        }
        adjustKeyboardBehavior()
        adjustForKeyboard()
    }
    //endregion

    // region WebView
    val webView: NestedScrollWebView
        get() = findViewById(R.id.webView)
    //endregion

    override fun setOnTouchListener(l: OnTouchListener?) {
        // Passing null has a side effect: the sheet is forced to the expanded state.
        super.setOnTouchListener(l)
        if (l == null) {
            mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun adjustKeyboardBehavior() {
        val window = mBottomSheetDialog.window
        // The keyboard starts hidden, and the window resizes when it appears, which the height
        // check in adjustForKeyboard relies on.
        window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /**
     * Adjusts the behavior when the keyboard appears or disappears.
     */
    private fun adjustForKeyboard() {
        // Captured by the listener; the first non-zero height becomes the baseline, and a zero
        // height is captured again on the next pass.
        var initialHeight = 0
        viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            getWindowVisibleDisplayFrame(rect)
            // This is the view's own height, not the display frame's.
            val screenHeight = height

            if (initialHeight == 0) {
                initialHeight = screenHeight
            }

            // E.g. a baseline of 1200 that drops to 700 after resizing counts as the keyboard
            // being open, and the sheet is expanded.
            if (screenHeight < initialHeight) {
                println("keyboard is open")
                mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                println("keyboard is closed")
            }
        }
    }

    // region Initialize Toolbar
    fun bottomSheetTitle(
        text: String?,
        textSize: Float?,
        textStyle: Int?,
        textColor: Int?,
        backgroundColor: Int?,
        fontStyle: Typeface?
    ) {
        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.text = text
        // Each style argument is unwrapped with !!, so passing null for textSize, textStyle,
        // textColor or backgroundColor throws a NullPointerException.
        title.textSize = textSize!!
        title.setTypeface(fontStyle, textStyle!!)
        title.setTextColor(textColor!!)

        // The close button must be bound before setupToolBar runs, because that method sets its
        // text and color.
        closeButton = findViewById(R.id.closeButton)
        closeButton?.setOnClickListener {
            // Close button clicked - handle custom close action
            LoggerHelper.log(TAG, "=== CLOSE BUTTON CLICKED ===")
            LoggerHelper.log(TAG, "Close button clicked, calling close() method")
            close()
        }

        toolbar.setBackgroundColor(backgroundColor!!)
        setupToolBar()

        titleText = text

        if (titleText.isNullOrBlank()) {
            toolbar.visibility = View.GONE // Hide the toolbar if title is empty
        }
    }
    // endregion

    // region setupBottomSheetBehaviour
    private fun setupBottomSheetBehaviour() {
        mBottomSheetDialog.behavior.isDraggable = true
        mBottomSheetDialog.behavior.isHideable = false
        mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        mBottomSheetDialog.behavior.peekHeight =
            minVisibleHeight.toInt() // Adjust the value as needed
        // With fit-to-contents off, the half-expanded state is a separate resting position from
        // expanded.
        mBottomSheetDialog.behavior.isFitToContents = false

        (this.parent as? View)?.let {
            BottomSheetBehavior.from(it).addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // The soft input mode is applied again on every state change.
                    mBottomSheetDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) close()
                    // Each branch sets the behavior back to the state that was just reported.
                    when (newState) {
                        BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                            mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                        }

                        BottomSheetBehavior.STATE_EXPANDED -> {
                            mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        }

                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }
    }
    // endregion

    // region SetupToolBar
    private fun setupToolBar() {
        lang?.let {
            when (it.lowercase()) {
                // The lowercased lang is compared with the string resources named "en" and "tr".
                // If mContext is null, both branch values are null and neither matches, so the
                // button keeps its layout text.
                mContext?.let { context -> LocaleHelper.getStringByName(context, "en") } -> {
                    closeButton?.text =
                        mContext?.let { context -> LocaleHelper.getStringByName(context, "en_close") }
                }

                mContext?.let { context -> LocaleHelper.getStringByName(context, "tr") } -> {
                    closeButton?.text =
                        mContext?.let { context -> LocaleHelper.getStringByName(context, "tr_close") }
                }
            }
        }

        MobileSdk.getInstance()?.let {
            it.mobileChannel?.primaryColor?.let { primaryColor ->
                try {
                    // parseColor throws for strings it cannot parse; the exception is logged and
                    // the button keeps its current color.
                    val color: Int = Color.parseColor(primaryColor)
                    closeButton?.setTextColor(color)
                } catch (ex: Exception) {
                    LoggerHelper.log(TAG, ex.message.toString())
                }
            }
        }
    }
    // endregion

    // region Close
     fun close() {
         LoggerHelper.log(TAG, "=== CLOSE METHOD CALLED ===")
         LoggerHelper.log(TAG, "Dismissing bottom sheet dialog")
         mBottomSheetDialog.dismiss()
         LoggerHelper.log(TAG, "Setting action to CLOSED")
         ActivityName.action = LanraliaActions.CLOSED
         LoggerHelper.log(TAG, "Cleaning up handlers and runnables")
         // The pending runnable is removed before the holder is cleared, so it cannot run after
         // the activity finishes.
         LanraliaActivity.ActivityInstanceClass.handler?.let { handler ->
             LanraliaActivity.ActivityInstanceClass.runnable?.let { handler.removeCallbacks(it) }
         }
         LanraliaActivity.ActivityInstanceClass.handler = null
         LanraliaActivity.ActivityInstanceClass.runnable = null
         LoggerHelper.log(TAG, "Finishing activity")
         // Finishes the activity passed to the constructor.
         mActivity.finish()
         LoggerHelper.log(TAG, "=== CLOSE METHOD COMPLETED ===")
    }
    // endregion

    // region DispatchTouchEvent
    // Handle touch events within the layout
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // ev is unwrapped with !!, so a null event throws here, before the try block.
        Log.d(TAG, "dispatchTouchEvent:  ${ev!!.action}")
        // The rectangle uses the view's local coordinates, as the event does; e.g. with a height
        // of 800, a touch at y = -50 or y = 900 is outside.
        val viewRect = Rect(0, 0, width, height)
        try {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                if (!viewRect.contains(ev.x.toInt(), ev.y.toInt())) {
                    // Exceptions thrown by the listener are caught and logged, and the action is
                    // then not recorded.
                    LanraliaSDK.manager?.closeStatusActionListener?.action(LanraliaActions.OUTSIDE)
                    ActivityName.action = LanraliaActions.OUTSIDE
                }
            }
        } catch (ex: Exception) {
            LoggerHelper.log(TAG, ex.message.toString())
        }
        // The event is always passed on, whether or not it was outside.
        return super.dispatchTouchEvent(ev)
    }
    // endregion
}
