/*
 * Shows on a button whether a vehicle is connected, and turns taps into navigation. onCreate
 * observes currentVehicle on the activity-scoped MainViewModel and repaints the button's text and
 * image. onCreateView inflates the layout and wires three click targets: a fleet check screen, the
 * vehicles list (only while Bluetooth is on, otherwise a request to enable it) and the vehicle
 * info section.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.MainViewModel

class MainFragment : ViewModelFragment<MainViewModel>() {

    private lateinit var rootView: View

    companion object

    /**
     * Looked up again on each access, so it needs rootView, which onCreateView sets.
     */
    private val magicButton: CupButton
        get() = rootView.findViewById(R.id.magic_btn)

    // Shared with the hosting activity
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the view exists, but LiveData only delivers once this fragment is
        // started, which comes after onCreateView, so rootView is set when the observer runs.
        viewModel.currentVehicle.observe(
            this,
            Observer<Vehicle?> { vehicle ->
                if (vehicle != null && vehicle.isCurrentConnected) {
                    magicButton.text = vehicle.name
                    magicButton.currentImageRes = R.drawable.connected_orange
                } else {
                    magicButton.text = R.string.no_connection
                    magicButton.currentImageRes = R.drawable.disconnected_orange
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_main, container, false)

        rootView.findViewById<View>(R.id.fleet_check).setOnClickListener {
            view?.let { Navigation.findNavController(it).navigate(R.id.rasMainFragment) }
        }

        magicButton.setOnClickListener {
            if (BluetoothManager.isEnabled) {
                view?.let { Navigation.findNavController(it).navigate(R.id.action_mainFragment_to_vehiclesFragment) }
            } else {
                BluetoothManager.requestEnable(activity, 31)
            }
        }

        rootView.findViewById<View>(R.id.vehicle_info).setOnClickListener(VehicleInfoClickListener)

        return rootView
    }
}
