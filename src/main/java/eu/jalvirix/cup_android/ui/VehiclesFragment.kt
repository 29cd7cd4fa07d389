/*
 * Lists the user's vehicles with pull-to-refresh, opens options for a tapped vehicle and starts
 * the pairing wizard from a button. onCreate observes three things on EditVehicleViewModel: dialog
 * events, the vehicle list and a loading flag. Each list update toggles the empty-state views and
 * closes the vehicle-list loading event. A non-empty list also swaps a fresh VehicleAdapter into
 * the RecyclerView, and the flag drives the swipe spinner. A swipe, or an OK from the
 * Bluetooth-enable request, sets the flag and asks the view model to reload.
 */
package eu.jalvirix.cup_android.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.privacy.DialogObserver
import eu.jalvirix.cup_android.privacy.getAppColor
import eu.jalvirix.cup_android.privacy.goTo
import eu.jalvirix.cup_android.privacy.invisible
import eu.jalvirix.cup_android.privacy.visible
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.ui.dialog.VehicleOptionsDialog
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.EditVehicleViewModel
import eu.jalvirix.cup_android.ui.LoadingViewManager.LoadingEvent.VehicleListLoadingEvent

class VehiclesFragment : ViewModelFragment<EditVehicleViewModel>() {

    /**
     * Set in onCreateView; recyclerView later gets a new adapter for each non-empty vehicle list.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Black marks the pairing icon of the connected vehicle and grey that of a bonded but
     * unconnected one; each drawable loads on first use.
     */
    private val blackIcon: Drawable by lazy { resources.getDrawable(R.drawable.pairing_list_black, null) }
    private val greyIcon: Drawable by lazy { resources.getDrawable(R.drawable.pairing_list_grey, null) }

    /**
     * The first access also stores the instance in mViewModel.
     */
    private val viewModel: EditVehicleViewModel by lazy {
        ViewModelProvider(this).get(EditVehicleViewModel::class.java).also { mViewModel = it }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_vehicles, container, false)

        viewManager = LinearLayoutManager(activity)
        // Starts empty; the vehicles observer in onCreate swaps in a filled adapter.
        viewAdapter = VehicleAdapter(arrayOf())
        view.findViewById<RecyclerView>(ViewIds.vehicles).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            recyclerView = this
        }
        view.findViewById<CupButton>(ViewIds.how_to_pairing).apply {
            setOnClickListener {
                // Disabled at once so repeated taps don't navigate twice; onResume enables it
                // again when the user comes back.
                it.isEnabled = false
                activity?.goTo(Screen.WIZARD)
            }
        }
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).apply {
            setColorSchemeColors(getAppColor(R.color.colorPrimary), getAppColor(R.color.black))
            setOnRefreshListener {
                // Turns the spinner on through the loadingState observer before the reload is
                // requested.
                viewModel.loadingState.value = true
                viewModel.requestReload()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        getListener()?.onRequest(R.string.connection_title)
        // Re-enables the pairing button that its click handler disabled.
        requireView().findViewById<CupButton>(ViewIds.how_to_pairing).isEnabled = true
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getListener()?.onFragmentAttached(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // 51 is the code passed to BluetoothManager.requestEnable when a row is tapped with
            // Bluetooth off; if the user accepts, the list is reloaded.
            51 -> {
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.loadingState.postValue(true)
                    viewModel.requestReload()
                }
            }
            // On an OK result for this code, the vehicle held as pending is connected.
            11 -> {
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.connectPendingVehicle()
                }
            }
            else -> {
                // Ignored.
            }
        }
    }

    /**
     * Holds a fixed array; a changed list gets a new adapter instead of updating this one.
     */
    inner class VehicleAdapter(private val dataSet: Array<Vehicle>) :
            RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder>() {

        inner class VehicleViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout)

        override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
            val vehicle = dataSet[position]
            holder.itemView.apply {
                findViewById<TextView>(ViewIds.vin).apply {
                    text = vehicle.vin
                }
                findViewById<TextView>(ViewIds.name).apply {
                    text = vehicle.name
                }
                findViewById<CardView>(ViewIds.avatar).apply {
                    // parseColor throws IllegalArgumentException if hexValue is not a colour string
                    // it accepts.
                    setCardBackgroundColor(Color.parseColor(vehicle.color.hexValue))
                }
                findViewById<ProgressBar>(ViewIds.is_connecting).apply {
                    show(vehicle.isConnecting, true)
                }
                // Connection outranks bonding. A vehicle both connected and bonded shows the black
                // pairing icon plus the connected icon. A bonded-only one shows the grey icon
                // alone, and any other shows neither.
                if (vehicle.isCurrentConnected) {
                    findViewById<ImageView>(ViewIds.is_paired).apply {
                        setImageDrawable(blackIcon)
                        visible()
                    }
                    findViewById<ImageView>(ViewIds.is_connected).visible()
                } else if (vehicle.isBonded) {
                    findViewById<ImageView>(ViewIds.is_paired).apply {
                        setImageDrawable(greyIcon)
                        visible()
                    }
                    findViewById<ImageView>(ViewIds.is_connected).invisible()
                } else {
                    findViewById<ImageView>(ViewIds.is_paired).invisible()
                    findViewById<ImageView>(ViewIds.is_connected).invisible()
                }
                // With Bluetooth off, a tap asks to enable it under code 51 instead of opening the
                // options dialog, and onActivityResult reloads the list on success.
                setOnClickListener {
                    if (BluetoothManager.isEnabled) {
                        VehicleOptionsDialog.newInstance(vehicle).show(childFragmentManager,
                                "eu.jalvirix.cup_android.ui.modals.VEHICLE_OPTIONS_MODAL_TAG")
                    } else {
                        BluetoothManager.requestEnable(activity, 51)
                    }
                }

            }
        }

        override fun getItemCount() = dataSet.size

        // Creates if a row (view) in case we don't have old rows to recycle
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): VehicleViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.vehicle_row, parent, false) as ConstraintLayout
            // The cast requires the root of vehicle_row to be a ConstraintLayout; otherwise it
            // throws ClassCastException.
            return VehicleViewHolder(view)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dialog requests from the view model are shown by DialogObserver on this fragment's child
        // fragment manager.
        viewModel.dialogLiveData.observe(this,
                DialogObserver(viewModel, this, childFragmentManager))

        // A null value counts as an empty list. With no vehicles only the empty label shows; with
        // any, the chooser label, separator and list show instead.
        viewModel.vehicles.observe(this, Observer { vehicles ->
            (vehicles ?: listOf()).let{ vehicles ->
                val hasVehicles = vehicles.isNotEmpty()
                requireView().findViewById<TextView>(ViewIds.empty_list_label)
                        .show(!hasVehicles)
                requireView().findViewById<TextView>(ViewIds.choose_vehicle_label)
                        .show(hasVehicles)
                requireView().findViewById<View>(ViewIds.separator)
                        .show(hasVehicles)
                requireView().findViewById<RecyclerView>(ViewIds.vehicles)
                        .show(hasVehicles)
                // An empty list keeps the previous adapter, which stays hidden along with the list
                // view.
                if (hasVehicles) {
                    recyclerView.swapAdapter(VehicleAdapter(vehicles.toTypedArray()), false)
                }
                // Ends the vehicle-list loading event on every emission, empty or not.
                viewModel.loading.finishLoading(VehicleListLoadingEvent(
                        "LOADING_VEHICLES_FROM_DB"))
            }
        })
        viewModel.loadingState.observe(this, Observer { loading ->
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).apply {
                // A null flag stops the spinner.
                isRefreshing = loading ?: false
            }
        })
    }

    companion object
}
