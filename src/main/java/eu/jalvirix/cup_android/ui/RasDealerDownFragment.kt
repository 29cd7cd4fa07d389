/*
 * Shows a fixed layout with no state, listeners or arguments, and newInstance only calls the
 * constructor.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cnhi.sitemanager.R

class RasDealerDownFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_ras_dealer_down, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        fun newInstance() = RasDealerDownFragment()
    }

}
