/*
 * Shared stateless click handler that navigates, through the clicked view's NavController, to the
 * vehicle info section.
 */
package eu.jalvirix.cup_android.ui

import android.view.View
import androidx.navigation.Navigation
import com.cnhi.sitemanager.R

internal object VehicleInfoClickListener: View.OnClickListener {
    override fun onClick(v: View) {
        Navigation.findNavController(v).navigate(R.id.vehicleInfoSectionFragment)
    }
}
