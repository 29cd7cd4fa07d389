/*
 * The host activity for the pairing wizard. The WizardViewModel raises one-shot LiveData flags,
 * and this activity answers each with a system request. The results come back through
 * onActivityResult and onRequestPermissionsResult, which call checkPermission again. The intended
 * order is: Bluetooth enabled, then the location permission, then the location settings check,
 * then the scan, with ProgressTracker milestones recorded along the way. Errors become dialogs,
 * and a retry sends the wizard back to page 1.
 */
package eu.jalvirix.cup_android.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.privacy.DialogObserver
import eu.jalvirix.cup_android.privacy.LocationSettings
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.protocol.ProgressTracker
import eu.jalvirix.cup_android.view_model.WizardViewModel
import kotlinx.coroutines.launch

/**
 * The pairing wizard: shows the page the WizardViewModel is on and answers its requests that need
 * an activity (Bluetooth on, location permission and settings), then starts the scan.
 */
class WizardActivity : BaseActivity<WizardViewModel>(), ViewModelFragment.FragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        // The ViewModel is bound to this activity, so it survives recreation, and the observers
        // below read it.
        mViewModel = ViewModelProvider(this).get(WizardViewModel::class.java)

        // A vehicle handed in from its options sheet is the one the VIN chooser offers.
        intent.getBundleExtra("ACTIVITY_PARAMS")?.getParcelable<Vehicle>("VEHICLE")?.let {
            // The "ACTIVITY_PARAMS" key is the one goTo uses for its params.
            mViewModel.setEquipment(WizardViewModel.Equipment.VehicleEquipment(it))
        }

        // The close button finishes at once, without confirmation.
        findViewById<View>(ViewIds.close_wizard).setOnClickListener { finish() }

        mViewModel.dialogLiveData.observe(this, DialogObserver(mViewModel, this, supportFragmentManager))
        // A null page shows page 0.
        mViewModel.currentPage.observe(this, Observer { page -> showPage(page ?: 0) })
        mViewModel.getLoadingState().observe(this, Observer { loading ->
            findViewById<View>(ViewIds.loading).show(loading == true)
        })
        // Each request is answered once: the state is cleared so that a new activity does not
        // repeat it.
        mViewModel.getBluetoothDisabledState().observe(this, Observer { disabled ->
            if (disabled != true) return@Observer
            // Setting null makes this observer fire again with null, which the check above
            // ignores.
            mViewModel.getBluetoothDisabledState().value = null
            BluetoothManager.requestEnable(this, REQUEST_ENABLE_BT)
        })
        mViewModel.getLocationDeniedState().observe(this, Observer { denied ->
            if (denied != true) return@Observer
            mViewModel.getLocationDeniedState().value = null
            // The answer comes back in onRequestPermissionsResult under code 62.
            ActivityCompat.requestPermissions(this, arrayOf(ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
        })
        mViewModel.getLocationGrantedState().observe(this, Observer { granted ->
            if (granted != true) return@Observer
            mViewModel.getLocationGrantedState().value = null
            // The first lambda starts the scan once location services are running; a false from
            // the second is turned into the generic pairing error.
            LocationSettings.checkLocationSettings(this, { onLocationServiceRunning() }, { started ->
                if (!started) mViewModel.getErrorState().value = Pair(true, R.string.pairing_error_generic)
            })
        })
        mViewModel.getErrorState().observe(this, Observer { error ->
            if (error?.first != true) return@Observer
            mViewModel.getErrorState().value = null
            // The tag includes the message resource id, so each error message gets its own tag.
            mViewModel.enqueueDialog(GeneralDialog.newInstance(R.string.pairing_error_title, error.second,
                    R.string.close) to "PAIRING_ERROR_${error.second}")
        })
        // After a failure that can be retried, the wizard goes back to the VIN page.
        mViewModel.getRetryEnabled().observe(this, Observer { retry ->
            if (retry != true) return@Observer
            mViewModel.getRetryEnabled().value = null
            // Moving the ViewModel's page makes currentPage emit, which shows that page through
            // showPage.
            mViewModel.setWizardPage(1)
        })
    }

    /**
     * The tag is per page, for example "WIZARD_PAGE_2". When the same page is delivered again, as
     * LiveData does after recreation, the existing fragment is kept rather than replaced.
     */
    private fun showPage(page: Int) {
        val tag = "WIZARD_PAGE_$page"
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(ViewIds.pairing_wizard, WizardStepFragment.newInstance(page), tag)
                    .commit()
        }
    }

    private fun onLocationServiceRunning() {
        // The milestone is recorded before the scan starts.
        mViewModel.progressTracker.advance(ProgressTracker.Milestone.LocationServiceRunning())
        // Launched in the ViewModel's scope, so the scan continues across activity recreation and
        // stops only when the ViewModel is cleared.
        mViewModel.viewModelScope.launch { mViewModel.scan() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, such as the user declining to turn Bluetooth on, ends here
        // with no state change.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_ENABLE_BT -> {
                mViewModel.progressTracker.advance(ProgressTracker.Milestone.BluetoothEnabled())
                // After Bluetooth is on, the flow continues with the permission step.
                mViewModel.checkPermission(false)
            }
            // The location settings were turned on through the resolution dialog.
            LOCATION_SETTINGS_RESOLUTION -> onLocationServiceRunning()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; an empty grantResults array, as from a cancelled
        // request, gives null and does nothing.
        if (requestCode == REQUEST_LOCATION_PERMISSION &&
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            mViewModel.checkPermission(false)
        }
    }

    /**
     * The wizard has no title to update, so fragment title requests are ignored.
     */
    override fun onRequest(id: Int) {}

    override fun onFragmentAttached(fragment: Fragment) {}

    companion object {
        /**
         * The three request codes must differ, so that onActivityResult and
         * onRequestPermissionsResult can tell the answers apart.
         */
        const val REQUEST_ENABLE_BT = 61
        const val REQUEST_LOCATION_PERMISSION = 62
        /** The request code privacy.LocationSettings starts its resolution with. */
        const val LOCATION_SETTINGS_RESOLUTION = 2019
    }
}
