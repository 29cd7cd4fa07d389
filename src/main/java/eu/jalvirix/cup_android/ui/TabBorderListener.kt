package eu.jalvirix.cup_android.ui

import android.view.View
import com.google.android.material.tabs.TabLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.invisible
import eu.jalvirix.cup_android.privacy.visible

/**
 * A selected (or reselected) tab shows its top, left and right borders with the bottom hidden; an
 * unselected tab shows only the bottom. Borders missing from a custom view are skipped.
 */
internal class TabBorderListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.visible()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.invisible()
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<View>(ViewIds.border_bottom)?.invisible()
        tab.customView?.findViewById<View>(ViewIds.border_left)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_right)?.visible()
        tab.customView?.findViewById<View>(ViewIds.border_top)?.visible()
    }
}
