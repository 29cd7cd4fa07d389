/*
 * Builds a generic alert dialog with an uppercased title, an optional image above it, a formatted
 * body, a positive button and an optional negative one, all given as resource ids through
 * newInstance. The ids and body parameters travel in the fragment arguments and are read in
 * onCreateDialog, so they come back when the fragment is recreated. A button click goes to a
 * ButtonsCallbacks parent when onAttach found one, and otherwise to the lambdas registered on
 * CallbackDialogFragment. The dialog is then dismissed, which also fires the dismiss callbacks set
 * up in onStart.
 */
package eu.jalvirix.cup_android.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.isNotNull
import eu.jalvirix.cup_android.privacy.visible
import timber.log.Timber
import java.util.Locale
import java.util.MissingFormatArgumentException

/**
 * This generic dialog displays a title and a body,
 * a positive button and an optional negative button
 */
class GeneralDialog : CallbackDialogFragment() {

    /**
     * The possible callback, instead of using lambda
     */
    interface ButtonsCallbacks {
        fun onPositiveClick(dialog: DialogFragment)
        fun onNegativeClick(dialog: DialogFragment)
    }

    private var titleRes = 0
    private var titleImageRes = 0
    private var bodyRes = 0
    private var positiveButtonRes = 0
    private var negativeButtonRes = 0
    private var bodyParams: ArrayList<String>? = null
    /**
     * Set only in onAttach; while non-null it takes precedence over the lambda callbacks for both
     * buttons.
     */
    private var callbacks: ButtonsCallbacks? = null

    /**
     * Tries to get the callbacks from the parent
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.tag("MYDIAG").v("Dialog $tag attached")
        // The parent fragment is preferred; the activity is tried only when the dialog is not
        // nested in a fragment.
        var parent:Any? = parentFragment
        if (parent == null) {
            parent = activity
        }
        if (parent is ButtonsCallbacks) {
            callbacks = parent
        } else {
            Timber.d("ButtonsCallbacks NOT registered! Parent -> $parent")
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: CupApp.instance.context
        val builder = AlertDialog.Builder(context)

        // Arguments are read again on every dialog creation; requireArguments throws if none were
        // set, whereas newInstance always sets them.
        titleRes = requireArguments().getInt(TITLE_RES)
        titleImageRes = requireArguments().getInt(TITLE_RES_IMG)
        bodyRes = requireArguments().getInt(BODY_RES)
        positiveButtonRes = requireArguments().getInt(POSITIVE_BUTTON_RES)
        negativeButtonRes = requireArguments().getInt(NEGATIVE_BUTTON_RES)
        bodyParams = requireArguments().getStringArrayList(BODY_PARAMS)

        val inflater = activity?.layoutInflater
        // With no activity the inflater and view are null, the apply block below is skipped, and
        // the dialog is built with no content or buttons.
        val dialogView = inflater?.inflate(R.layout.general_dialog, null)

        dialogView?.apply {
            val title: TextView = findViewById(ViewIds.title)
            title.text = context.getString(titleRes).uppercase(Locale.getDefault())
            val body: TextView = findViewById(ViewIds.body)
            body.text = try {
                // A null or absent bodyParams list becomes an empty argument array.
                context.getString(bodyRes, *(bodyParams?.toTypedArray() ?: arrayOf()))
            } catch(e: MissingFormatArgumentException) {
                Timber.e(e)
                Timber.e("""
                    !!!! check this string -----> ${context.resources.getResourceEntryName(bodyRes)}
                """.trimIndent())
                // After too few parameters, 100 copies of "???" fill every placeholder and the
                // given ones are dropped, so a body "%1$s owns %2$s" with params ["A"] shows "???
                // owns ???".
                context.getString(bodyRes, *Array(100) { "???" })
            }

            // add an image on top of title only if image resource is valid
            titleImageRes.takeIf { it > 0 }
                ?.let { imgId ->
                    findViewById<ImageView>(ViewIds.title_image).apply {
                        setImageResource(imgId)
                        visible()
                    }
                }

            // onPositiveClick and onNegativeClick return Unit, so each elvis branch runs the
            // view-model callbacks only when callbacks is null.
            builder
                .setView(dialogView)
                .setPositiveButton(positiveButtonRes) { dialog, _ ->
                    callbacks?.onPositiveClick(this@GeneralDialog)
                        ?: invokeCallbacks(viewModel.positive)
                    // Closing the dialog triggers the dismiss listener from onStart, which runs
                    // the dismiss callbacks; dismiss() then removes the fragment.
                    dialog.dismiss()
                    dismiss()
                }
            // The default -1, or 0, leaves the dialog with only the positive button.
            if (negativeButtonRes > 0) {
                builder.setNegativeButton(negativeButtonRes) { dialog, _ ->
                    callbacks?.onNegativeClick(this@GeneralDialog)
                        ?: invokeCallbacks(viewModel.negative)
                    dialog.dismiss()
                    dismiss()
                }
            }
        }
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TITLE_RES = "TITLE_RES"
        private const val TITLE_RES_IMG = "TITLE_RES_IMG"
        private const val BODY_RES = "BODY_RES"
        private const val BODY_PARAMS = "BODY_PARAMS"
        private const val POSITIVE_BUTTON_RES = "POSITIVE_BUTTON_RES"
        private const val NEGATIVE_BUTTON_RES = "NEGATIVE_BUTTON_RES"

        /**
         * Creates a general message.
         * @param titleImageRes if valid, it contains the
         *   resource id of an image that will be put on top
         *   of title
         */
        fun newInstance(@StringRes titleRes: Int,
                        @StringRes bodyRes: Int,
                        @StringRes positiveButtonRes: Int,
                        @StringRes negativeButtonRes: Int = -1,
                        @DrawableRes titleImageRes: Int = -1,
                        bodyParams:ArrayList<String>? = null): GeneralDialog {
            // Every value goes into the arguments Bundle, so it survives recreation; the negative
            // button and image ids default to -1, which means absent.
            return GeneralDialog().apply {
                arguments = Bundle().apply {
                    putInt(TITLE_RES, titleRes)
                    putInt(BODY_RES, bodyRes)
                    putInt(POSITIVE_BUTTON_RES, positiveButtonRes)
                    putInt(NEGATIVE_BUTTON_RES, negativeButtonRes)
                    putInt(TITLE_RES_IMG, titleImageRes)
                    putStringArrayList(BODY_PARAMS, bodyParams)
                }
            }
        }
    }
}
