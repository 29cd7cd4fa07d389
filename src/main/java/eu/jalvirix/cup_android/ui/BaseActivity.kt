/*
 * Base activity that marks its window with FLAG_SECURE, hides the soft keyboard when a touch lands
 * outside the focused EditText, and answers tag lookups against its own fragment manager.
 * Subclasses get a lateinit view model field and can reach the current ViewModelFragment two
 * fragment levels down.
 */
package eu.jalvirix.cup_android.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import eu.jalvirix.cup_android.callbacks.StringPredicate
import eu.jalvirix.cup_android.privacy.LocaleHelper
import eu.jalvirix.cup_android.view_model.BaseViewModel
import timber.log.Timber

abstract class BaseActivity<T : BaseViewModel> : AppCompatActivity(), StringPredicate {

    protected lateinit var mViewModel: T

    /**
     * Takes the first fragment of the activity and then that fragment's first child; indexing with
     * [0] throws if either list is empty, and the result is null only when that child is not a
     * ViewModelFragment.
     */
    val currentFragment: ViewModelFragment<*>?
        get() = (supportFragmentManager.fragments[0].childFragmentManager.fragments[0].let { frag ->
            return@let frag as? ViewModelFragment<*>
        })

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Checked only on ACTION_DOWN, so each gesture is tested once, at its start.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val currentEditText = currentFocus
            if (currentEditText is EditText) {
                Timber.d("Focus on editText: $currentEditText")
                val location = Rect()
                // getGlobalVisibleRect gives screen coordinates, which match rawX and rawY, so the
                // hit test needs no offset.
                currentEditText.getGlobalVisibleRect(location)
                if (!location.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    Timber.d("Focus out editText: $currentEditText")
                    currentEditText.clearFocus()
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentEditText.windowToken, 0)
                }
            }
        }
        // The event is still passed on, so the tap that dismissed the keyboard also reaches its
        // target view.
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is already on the window before any content is
        // added.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onCreate(savedInstanceState)
    }

    override fun accepts(tag: String): Boolean =
        supportFragmentManager.findFragmentByTag(tag) != null

    fun isStatusBarTall(): Boolean {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // If the system dimension is not found, result stays 0 and the method returns false.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result > LocaleHelper.dpToPx(24f)
    }
}
