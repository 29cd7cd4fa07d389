/*
 * Fragment base that looks up child fragments by tag, dismisses bottom-sheet dialogs by tag, and
 * passes activity results on to its children.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import eu.jalvirix.cup_android.callbacks.StringPredicate

/**
 * Contains basic configuration and a bridge for some activity calls.
 */
open class BaseFragment : Fragment(), StringPredicate {
    /**
     * Implementers return true when they consumed the back press.
     */
    interface BackHandler {
        fun onBackPressed(): Boolean
    }

    override fun accepts(tag: String): Boolean =
        childFragmentManager.findFragmentByTag(tag) != null

    /**
     * Does nothing when no fragment has the tag or it is not a BottomSheetDialogFragment.
     */
    fun dismissDialog(tag: String) =
        (findFragment(tag) as? BottomSheetDialogFragment)?.dismiss()

    /**
     * Open so subclasses can change where dismissDialog looks for the fragment.
     */
    open fun findFragment(tag: String): Fragment? {
        return childFragmentManager.findFragmentByTag(tag)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every child gets every result, whatever the request code, so each child must filter by
        // code itself.
        for (frag in childFragmentManager.fragments) {
            frag.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
