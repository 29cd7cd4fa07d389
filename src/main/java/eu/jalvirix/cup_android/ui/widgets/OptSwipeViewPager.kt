/*
 * A ViewPager whose user swiping can be switched off: while swipeLocked is true it neither
 * intercepts nor handles touches and reports that it cannot scroll horizontally.
 */
package eu.jalvirix.cup_android.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class OptSwipeViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Page changes made from code are not affected by this flag.
     */
    var swipeLocked = false

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !swipeLocked && super.canScrollHorizontally(direction)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !swipeLocked && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !swipeLocked && super.onTouchEvent(event)
    }
}
