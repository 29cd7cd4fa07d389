/*
 * Shows a bottom sheet of actions for one vehicle: connect or disconnect, pair, edit, delete and
 * cancel. The vehicle comes from the argument bundle written by newInstance. In onCreate the sheet
 * observes that vehicle's state through an EditVehicleViewModel shared with the parent fragment.
 * On each state, ButtonStateObserver relabels the connect button and swaps its click listener. The
 * listener classes hold the dialog to reach its view model, vehicle and views, and connect,
 * disconnect and pair dismiss the sheet as soon as their work starts.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.privacy.goTo
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.ui.BaseFragment
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.EditVehicleViewModel
import org.jetbrains.anko.doAsync

class VehicleOptionsDialog : BottomSheetDialogFragment() {

    private lateinit var mView: View

    /**
     * Scoped to the parent fragment, so this sheet and its parent share one instance;
     * requireParentFragment throws unless the sheet is shown as a child fragment.
     */
    private val viewModel: EditVehicleViewModel by lazy {
        ViewModelProvider(requireParentFragment()).get(EditVehicleViewModel::class.java)
    }

    private val vehicle: Vehicle by lazy {
        // Read once from the bundle set by newInstance; a missing bundle, a missing key or a
        // non-Vehicle value throws on first access, which happens in onCreate.
        requireArguments().getParcelable<Parcelable>("eu.jalvirix.cup_android.ui.modals.VEHICLE_ARG") as? Vehicle
                ?: throw IllegalArgumentException("Required value was null.")
    }

    companion object {

        fun newInstance(vehicle: Vehicle): VehicleOptionsDialog {
            return VehicleOptionsDialog().apply {
                arguments = Bundle().apply { putParcelable("eu.jalvirix.cup_android.ui.modals.VEHICLE_ARG", vehicle) }
            }
        }
    }

    // Updates the connect button to match the vehicle's connection state.
    private class ButtonStateObserver(private val dialog: VehicleOptionsDialog) : Observer<Pair<Vehicle, Boolean>?> {
        override fun onChanged(state: Pair<Vehicle, Boolean>?) {
            state?.let {
                val (vehicle, isOnOtaUpdate) = it
                if (vehicle == null) return
                // mView is set in onCreateView, and LiveData only delivers while the fragment is
                // at least started, which comes after that.
                val buttonView: CupButton = dialog.mView.findViewById(ViewIds.connect)

                // Branch order matters: a connecting vehicle shows the disabled connecting label
                // even if it is also connected or unbonded, and a bonded, idle vehicle with
                // isOnOtaUpdate true falls through to the last branch, showing connect but
                // disabled.
                when {
                    vehicle.isConnecting -> {
                        buttonView.text = R.string.connecting
                        buttonView.isEnabled = false
                    }
                    vehicle.isCurrentConnected -> {
                        buttonView.text = R.string.disconnect
                        buttonView.isEnabled = true
                        // Setting a new listener replaces the one left by an earlier state.
                        buttonView.setOnClickListener(ConnectedClickListener(buttonView, dialog))
                    }
                    !vehicle.isBonded -> {
                        buttonView.text = R.string.pairing
                        buttonView.isEnabled = true
                        buttonView.setOnClickListener(PairingClickListener(vehicle, dialog))
                    }
                    else -> {
                        buttonView.text = R.string.connect
                        buttonView.isEnabled = !isOnOtaUpdate
                        buttonView.setOnClickListener(ConnectClickListener(buttonView, vehicle, dialog))
                    }
                }
            }
        }
    }

    private class ConnectedClickListener(
            private val button: CupButton,
            private val dialog: VehicleOptionsDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The disconnect runs in the background with the button as receiver, and the sheet is
            // dismissed without waiting for it to finish.
            button.doAsync(task = DisconnectAsyncTask)
            dialog.dismiss()
        }
    }

    private class PairingClickListener(
            private val vehicle: Vehicle,
            private val dialog: VehicleOptionsDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // If the fragment is detached, activity is null and navigation is skipped, but the
            // sheet is still dismissed.
            dialog.activity?.goTo(Screen.WIZARD, params = Bundle().apply { putParcelable("VEHICLE", vehicle) })
            dialog.dismiss()
        }
    }

    private class ConnectClickListener(
            private val button: CupButton,
            private val vehicle: Vehicle,
            private val dialog: VehicleOptionsDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The connection runs in the background on the view model, which belongs to the parent
            // fragment and so outlives this sheet.
            button.doAsync { dialog.viewModel.connectToVehicle(vehicle) }
            dialog.dismiss()
        }
    }

    // Opens the vehicle edit dialog; the edit button stays disabled until that dialog is dismissed.
    private class EditClickListener(
            private val parentView: View,
            private val dialog: VehicleOptionsDialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            //Disable the button so user cannot double click it. Vehicle edit dialog will handle re-enabling the button on dismiss.
            v.isEnabled = false
            VehicleEditDialog.newInstance(dialog.vehicle).apply {
                // Shown in this sheet's child fragment manager; isCancelable false keeps back
                // presses and outside taps from dismissing it.
                show(this@EditClickListener.dialog.childFragmentManager, "eu.jalvirix.cup_android.ui.modals.VEHICLE_EDIT_MODAL_TAG")
                isCancelable = false
                addDismissCallback {
                    parentView.findViewById<CupButton>(ViewIds.edit).isEnabled = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment itself, not its view lifecycle, is the owner, so observation lasts until
        // the fragment is destroyed; this line also first reads the lazy vehicle and viewModel.
        viewModel.loadVehicleForEdit(vehicle).observe(this, ButtonStateObserver(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_vehicle_option_list_dialog, container, false)
        // Kept so ButtonStateObserver can find the connect button.
        mView = view

        view.findViewById<TextView>(ViewIds.vehicle_name).text = vehicle.name
        view.findViewById<TextView>(ViewIds.vehicle_id).text = vehicle.vin

        view.findViewById<CupButton>(ViewIds.cancel).setOnClickListener {
            dismiss()
        }

        view.findViewById<CupButton>(ViewIds.edit).setOnClickListener(EditClickListener(view, this))

        view.findViewById<CupButton>(ViewIds.delete).setOnClickListener {
            // The confirmation is queued on the shared view model under a tag rather than shown
            // here; on confirm it deletes the vehicle and closes this sheet through the parent
            // BaseFragment by its tag.
            viewModel.enqueueDialog(Pair(GeneralDialog.newInstance(
                    R.string.delete_vehicle_title,
                    R.string.delete_vehicle_desc,
                    R.string.delete,
                    R.string.cancel,
                    R.drawable.round_warning_black_36,
                    arrayListOf(vehicle.name)
            ).onPositive {
                // The cast throws ClassCastException if the parent is not a BaseFragment.
                viewModel.deleteVehicle(vehicle)
                (it.parentFragment as BaseFragment).dismissDialog("eu.jalvirix.cup_android.ui.modals.VEHICLE_OPTIONS_MODAL_TAG")
            }, "VEHICLE_CONFIRM_DELETION"))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forces the bottom sheet fully expanded instead of its default collapsed state; the
        // listener stays registered, so this runs again on every layout pass.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val dialog = dialog as? BottomSheetDialog
            val frameLayout = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            frameLayout?.let { layout ->
                BottomSheetBehavior.from(layout)
                        .state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
