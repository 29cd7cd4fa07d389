/*
 * Shows each dialog that a view model emits as a (dialog, tag) pair, unless the StringPredicate
 * accepts the tag, and passes the pair back to the view model once that dialog is dismissed; null
 * emissions are ignored.
 */
package eu.jalvirix.cup_android.privacy

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import eu.jalvirix.cup_android.callbacks.StringPredicate
import eu.jalvirix.cup_android.dialogs.CallbackDialogFragment
import eu.jalvirix.cup_android.view_model.BaseViewModel
import timber.log.Timber

class DialogObserver(
        private val baseViewModel: BaseViewModel,
        private val fragmentInterface: StringPredicate,
        private val manager: FragmentManager,
) : Observer<Pair<CallbackDialogFragment, String>?> {
    override fun onChanged(t: Pair<CallbackDialogFragment, String>?) {
        Timber.d("mDialogFragmentObserver received ${t ?: "null"}")
        t?.apply {
            val dialog = this
            // The tag is both the key given to accepts and the fragment tag for show; a true
            // result skips showing and only logs a warning.
            if (!fragmentInterface.accepts(dialog.second)) {
                dialog.first.apply {
                    show(manager, dialog.second)
                    onCancel {
                        it.dismiss()
                        Timber.d("onCancel")
                    }
                    // The handlers are attached after show() and capture the whole pair, so
                    // onDialogShown gets the same dialog and tag that were emitted.
                    onDismiss {
                        baseViewModel.onDialogShown(dialog)
                        Timber.d("onDismiss")
                    }
                }
            } else {
                Timber.w("A fragment with tag ${dialog.second} is already shown")
            }
        }
    }
}
