package eu.jalvirix.cup_android.ui

import android.view.View
import com.google.android.material.tabs.TabLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.invisible
import eu.jalvirix.cup_android.privacy.visible

/**
 * Selected and unselected tabs get the same borders: bottom hidden and the other three shown. Only
 * a reselect reverses this. Borders missing from a custom view are skipped.
 */
internal class TabBorderListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.visible()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.visible()
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.invisible()
    }
}
