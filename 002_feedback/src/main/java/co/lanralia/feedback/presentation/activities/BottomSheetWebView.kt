/*
 * Shows web content in a modal bottom sheet by inflating a layout into this FrameLayout and
 * setting it as the content of a BottomSheetDialog. The sheet starts half-expanded with a fixed
 * peek height, and it can be dragged but not hidden. It expands when the view gets shorter than
 * its first measured height, which happens when the keyboard opens. Closing by button, by back
 * with no web history, by dismiss or by the sheet reaching the hidden state runs close(), which
 * records CLOSED, clears the shared handler and runnable, and finishes the host activity.
 * bottomSheetTitle must be called before the close button works.
 */
package co.lanralia.feedback.presentation.activities

import android.annotation.SuppressLint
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
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import co.lanralia.feedback.R
import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LocaleHelper
import co.lanralia.feedback.data.helper.LoggerHelper
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.managers.LanraliaSDK

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * BottomSheetWebView manages a BottomSheetDialog that hosts the web content
 * in a modal bottom sheet presentation style.
 */
class BottomSheetWebView(
    context: Context,
    private var mActivity: Activity,
    private var titleText: String?,
    private var lang: String?
) : FrameLayout(context) {

    /**
     * Not assigned here; while it is null, setupToolBar leaves the close button text unchanged.
     */
    var mContext: Context? = null
    var mBottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context)
    private var closeButton: TextView? = null
    /**
     * Peek height passed in pixels after toInt(), so 250f becomes 250.
     */
    private val minVisibleHeight = 250f

    companion object {
        private const val TAG = "BottomSheet"
    }

    init {
        // Adds the layout's views as children of this view, so later findViewById calls search
        // this view's own tree.
        inflate(context, R.layout.bottom_sheet_webview, this)
        Log.d(TAG, "inflateLayout: $mBottomSheetDialog")
        mBottomSheetDialog.setContentView(this)
        // Without cancel, back reaches the key listener below instead of closing the dialog
        // directly.
        mBottomSheetDialog.setCancelable(false)
        // Outside taps close the dialog only when the SDK flag is true; it is false when no
        // MobileSdk instance exists.
        mBottomSheetDialog.setCanceledOnTouchOutside(MobileSdk.instance?.closeOnOutsideClick ?: false)
        setupBottomSheetBehaviour()
        // close() removes the shared runnable from this handler and then nulls both
        // LanraliaActivity.ActivityInstanceClass fields. Any code posting that runnable must use
        // this handler.
        LanraliaActivity.ActivityInstanceClass.handler = Handler(Looper.getMainLooper())
        mBottomSheetDialog.setOnDismissListener {
            close()
        }


        // A back release navigates the web view back when possible, else dismisses the dialog;
        // other keys leave it open
        mBottomSheetDialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Acting only on the release keeps one press from being handled twice, once on
                // down and once on up.
                if (event.action == KeyEvent.ACTION_UP) {

                    if (findViewById<WebView>(R.id.webView).canGoBack()) {
                        findViewById<WebView>(R.id.webView).goBack()
                        return@setOnKeyListener true
                    } else {
                        mBottomSheetDialog.dismiss()
                        return@setOnKeyListener false
                    }
                }
            }
            false
        }

        adjustKeyboardBehavior()
        adjustForKeyboard()
    }

    /**
     * Passing a null listener also forces the sheet fully open.
     */
    override fun setOnTouchListener(l: OnTouchListener?) {
        super.setOnTouchListener(l)
        if (l == null) {
            mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun adjustKeyboardBehavior() {
        mBottomSheetDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * The first layout pass stores the view height as the baseline, and a later, shorter height
     * counts as an open keyboard. If the first pass reports 0, the baseline is set again on the
     * next pass. For example, with a baseline of 1200, a height of 700 expands the sheet and a
     * height of 1200 leaves it as it is.
     */
    private fun adjustForKeyboard() {
        var initialHeight = 0
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            getWindowVisibleDisplayFrame(r)
            val screenHeight = height
            if (initialHeight == 0) {
                initialHeight = screenHeight
            }
            if (screenHeight < initialHeight) {
                println("keyboard is open")
                mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                println("keyboard is closed")
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * textSize, textStyle, textColor and backgroundColor must be non-null, because each is
     * unwrapped with !!. closeButton is looked up before setupToolBar, which styles that button. A
     * null or blank title hides the whole toolbar.
     */
    fun bottomSheetTitle(text: String?, textSize: Float?, textStyle: Int?, textColor: Int?, backgroundColor: Int?, fontStyle: Typeface?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.text = text
        title.textSize = textSize!!
        title.setTypeface(fontStyle, textStyle!!)
        title.setTextColor(textColor!!)
        closeButton = findViewById(R.id.closeButton)
        closeButton?.setOnClickListener {
            LoggerHelper.log(TAG, "=== CLOSE BUTTON CLICKED ===")
            LoggerHelper.log(TAG, "Close button clicked, calling close() method")
            close()
        }
        toolbar.setBackgroundColor(backgroundColor!!)
        setupToolBar()
        titleText = text
        if (titleText.isNullOrBlank()) {
            toolbar.visibility = GONE
        }
    }

    private fun setupBottomSheetBehaviour() {
        mBottomSheetDialog.behavior.isDraggable = true
        mBottomSheetDialog.behavior.isHideable = false
        // With fit-to-contents off, the half-expanded state uses the behavior's half-expanded
        // ratio rather than the content height.
        mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        mBottomSheetDialog.behavior.peekHeight = minVisibleHeight.toInt()
        mBottomSheetDialog.behavior.isFitToContents = false
        (this.parent as? View)?.let { view ->
            BottomSheetBehavior.from(view).addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    mBottomSheetDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        close()
                    }

                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> {
                        }
                        BottomSheetBehavior.STATE_SETTLING -> {
                        }
                        // Writes the reported state back to the dialog's behavior.
                        BottomSheetBehavior.STATE_COLLAPSED -> mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        BottomSheetBehavior.STATE_EXPANDED -> mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        BottomSheetBehavior.STATE_HALF_EXPANDED -> mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                        BottomSheetBehavior.STATE_HIDDEN -> {
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }
    }

    /**
     * The lowercased lang is compared with the values of the string resources named "en" and "tr",
     * and a match picks the close label for that language. Any other language keeps the layout's
     * text.
     */
    private fun setupToolBar() {
        lang?.let {
            val lowerCaseLocale = it.lowercase()
            if (lowerCaseLocale == mContext?.let { LocaleHelper.getStringByName(it, "en") }) {
                closeButton?.text = mContext?.let { LocaleHelper.getStringByName(it, "en_close") }
            } else if (lowerCaseLocale == mContext?.let { LocaleHelper.getStringByName(it, "tr") }) {
                closeButton?.text = mContext?.let { LocaleHelper.getStringByName(it, "tr_close") }
            }
        }
        MobileSdk.instance?.mobileChannel?.primaryColor?.let {
            try {
                // Color.parseColor throws IllegalArgumentException on an unknown format, which is
                // logged; the button keeps its color.
                val color = Color.parseColor(it)
                closeButton?.setTextColor(color)

            } catch (e: Exception) {
                LoggerHelper.log(TAG, e.message.toString())
            }

        }
    }

    /**
     * Steps run in order: dismiss, record CLOSED, remove the pending runnable from the shared
     * handler, null both shared fields, then finish mActivity. Removing the callback before
     * nulling the fields stops the runnable from running after the sheet has closed.
     */
    fun close() {
        LoggerHelper.log(TAG, "=== CLOSE METHOD CALLED ===")
        LoggerHelper.log(TAG, "Dismissing bottom sheet dialog")
        mBottomSheetDialog.dismiss()
        
        LoggerHelper.log(TAG, "Setting action to CLOSED")
        ActivityName.setAction(LanraliaActions.CLOSED)
        
        LoggerHelper.log(TAG, "Cleaning up handlers and runnables")
        LanraliaActivity.ActivityInstanceClass.handler?.let { handler ->
            LanraliaActivity.ActivityInstanceClass.runnable?.let { runnable ->
                handler.removeCallbacks(runnable)
            }
        }
        LanraliaActivity.ActivityInstanceClass.handler = null
        LanraliaActivity.ActivityInstanceClass.runnable = null
        
        LoggerHelper.log(TAG, "Finishing activity")
        mActivity.finish()
        LoggerHelper.log(TAG, "=== CLOSE METHOD COMPLETED ===")
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        // A non-null event is required; ev!! throws on null.
        Log.d(TAG,"dispatchTouchEvent:  ${ev!!.action.toString()}")
        // The rectangle is in this view's own coordinates, which match ev.x and ev.y.
        // Rect.contains excludes the right and bottom edges, so x == width counts as outside.
        val viewRect = android.graphics.Rect(0, 0, width, height)

        try {
            if (ev.action == MotionEvent.ACTION_DOWN && !viewRect.contains(ev.x.toInt(), ev.y.toInt())) {
                // A down touch outside the bounds is reported to the SDK listener as OUTSIDE. Any
                // exception from that listener is logged, and the event is still passed to the
                // children.
                LanraliaSDK.manager?.closeStatusActionListener?.action(LanraliaActions.OUTSIDE)
                ActivityName.setAction(LanraliaActions.OUTSIDE)
            }
        }catch (e:Exception){
            LoggerHelper.log(TAG,e.message.toString())
        }
        return super.dispatchTouchEvent(ev)
    }


    /**
     * Holds a runnable and a handler in static companion fields, shared by every instance of this
     * view.
     */
    class ActivityInstanceClass {
        companion object {
            @SuppressLint("StaticFieldLeak")
            var runnable: Runnable? = null

            @SuppressLint("StaticFieldLeak")
            var handler: Handler? = null
        }
    }
}
