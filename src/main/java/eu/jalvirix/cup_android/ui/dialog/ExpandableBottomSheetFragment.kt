/*
 * Base for the bottom-sheet dialogs. After its view is created, it registers a global-layout
 * listener that forces the sheet into the expanded state on each layout pass.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.cnhi.sitemanager.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class ExpandableBottomSheetFragment : BottomSheetDialogFragment() {

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				// Keep the bottom sheet fully expanded after every layout pass
				val bottomSheetDialog = (dialog as? BottomSheetDialog)
				// Resolves to null if the dialog is not a BottomSheetDialog or has no
				// design_bottom_sheet view, and in that case the pass does nothing.
				val bottomSheet = bottomSheetDialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
				bottomSheet?.let {
					val behavior = BottomSheetBehavior.from(it)
					behavior.state = BottomSheetBehavior.STATE_EXPANDED
				}
			}
		})
	}

	override fun onDestroyView() = super.onDestroyView()
}
