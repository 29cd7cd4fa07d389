package eu.jalvirix.cup_android.ui

import android.view.View
import com.google.android.material.tabs.TabLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.makeInvisible
import eu.jalvirix.cup_android.privacy.makeVisible

/**
 * Selected and unselected tabs get the same borders: bottom hidden and the other three shown. Only
 * a reselect reverses this. Borders missing from a custom view are skipped.
 */
internal class TabBorderListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.makeInvisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.makeVisible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.makeVisible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.makeVisible()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.makeInvisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.makeVisible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.makeVisible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.makeVisible()
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.makeVisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.makeInvisible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.makeInvisible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.makeInvisible()
    }
}
