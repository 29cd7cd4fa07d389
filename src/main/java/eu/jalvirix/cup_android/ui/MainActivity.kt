/*
 * The main screen activity. onCreate inflates the layout, gets the MainViewModel and wires the
 * drawer. It observes the ViewModel's user and loading LiveData, and sends drawer choices either
 * to the NavController or, through goTo, to other activities. Every destination change resets the
 * title to the app name, and fragments may then set their own title through onRequest. Back
 * presses and activity results are passed on to the current fragment.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.cnhi.sitemanager.R
import com.google.android.material.navigation.NavigationView
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.PrivacyUrls
import eu.jalvirix.cup_android.privacy.goTo
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.session.UserSession
import eu.jalvirix.cup_android.view_model.MainViewModel

/**
 * The main screen: a navigation host for the app's sections and the drawer that reaches them.
 */
class MainActivity : BaseActivity<MainViewModel>(), ViewModelFragment.FragmentListener {

    /**
     * Looked up on each access, so it is valid only after setContentView.
     */
    private val drawer: DrawerLayout
        get() = findViewById(ViewIds.drawer_layout)

    /**
     * Requires the view nav_host_fragment to hold a NavHostFragment; it is looked up again on each
     * access.
     */
    private val navController
        get() = (supportFragmentManager.findFragmentById(ViewIds.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The observers below read mViewModel, so it must be assigned first.
        mViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        findViewById<ImageView>(ViewIds.menu_btn).setOnClickListener { drawer.openDrawer(GravityCompat.START) }

        val navigationView = findViewById<NavigationView>(ViewIds.nav_view)
        val header = navigationView.getHeaderView(0)
        // For example, versionName "1.2" shows "v1.2"; a null versionName leaves the text empty.
        header.findViewById<TextView>(ViewIds.app_version).text =
            packageManager.getPackageInfo(packageName, 0).versionName?.let { "v$it" }
        mViewModel.userInfo.observe(this, Observer { user ->
            header.findViewById<TextView>(ViewIds.logged_user).text =
                user?.let { "${it.name} ${it.surname}\n${it.email}" } ?: getString(R.string.logged_user_unknown)
        })
        mViewModel.loadingState.observe(this, Observer { loading ->
            findViewById<View>(ViewIds.main_loading_view).show(loading == true)
        })

        // Each screen starts with the app's name; those with a title of their own ask for it in onResume.
        navController.addOnDestinationChangedListener { _, _, _ -> onRequest(R.string.app_name) }

        navigationView.setNavigationItemSelectedListener { item ->
            drawer.closeDrawer(GravityCompat.START)
            when (item.itemId) {
                ViewIds.nav_home -> navigateTo(ViewIds.mainFragment)
                ViewIds.nav_vehicles_list -> navigateTo(ViewIds.vehiclesFragment)
                ViewIds.nav_account -> navigateTo(ViewIds.accountFragment)
                ViewIds.nav_about -> goTo(Screen.ABOUT)
                ViewIds.nav_privacy -> openUrl(PrivacyUrls.privacyNoticeUrl())
                ViewIds.nav_tc -> openUrl(PrivacyUrls.termsUrl())
                ViewIds.nav_logout -> logout()
            }
            // Returning true marks the chosen item as selected in the drawer.
            true
        }
    }

    /**
     * Keeps the back stack at most one level above the main fragment. From vehicles to account,
     * the stack is popped back to mainFragment and account is pushed; choosing home only pops;
     * choosing the current destination does nothing.
     */
    private fun navigateTo(destination: Int) {
        if (navController.currentDestination?.id != destination) {
            navController.popBackStack(ViewIds.mainFragment, false)
            if (destination != ViewIds.mainFragment) navController.navigate(destination)
        }
    }

    private fun openUrl(url: String) =
        goTo(Screen.PRIVACY_NOTE_OR_TC, params = Bundle().apply { putString(PrivacyNoteOrTcActivity.ARG_URL, url) })

    /**
     * Forgets the signed-in user and goes back to Welcome, which is told it comes from a logout.
     */
    private fun logout() {
        // The user id and the cached token are cleared before leaving. clearTask then removes
        // MainActivity and the rest of the task.
        UserSession.storedUserId = null
        UserSession.cachedAccessToken = null
        goTo(Screen.WELCOME, params = Bundle().apply { putBoolean("CAME_FROM_LOGOUT", true) }, clearTask = true)
    }

    override fun onRequest(id: Int) {
        // id is a string resource, set on the title view.
        findViewById<TextView>(ViewIds.title).setText(id)
    }

    override fun onFragmentAttached(fragment: Fragment) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so that results requested on behalf of a fragment reach it.
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The order matters: an open drawer closes first, then the current fragment may consume
        // the press, and only otherwise does the activity handle it.
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            currentFragment?.onBackPressed() == true -> Unit
            else -> super.onBackPressed()
        }
    }
}
