package co.lanralia.feedback.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * A WebView that takes part in nested scrolling: each vertical drag is offered to the nested-scrolling
 * parent (the bottom sheet) before the page scrolls, and what the page leaves unscrolled after.
 */
class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    private var lastY = 0
    private val consumed = IntArray(2)
    private val offset = IntArray(2)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Raw coordinates stay put while the parent moves this view.
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
                // Only a view that takes the down gets the rest of the drag.
                super.onTouchEvent(event)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                var dy = lastY - y
                lastY = y
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) dy -= consumed[1]
                val before = scrollY
                val handled = super.onTouchEvent(event)
                val scrolled = scrollY - before
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset)
                return handled
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        return super.onTouchEvent(event)
    }
}
