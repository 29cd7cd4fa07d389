/*
 * Two checks on static screens. AboutActivity's dependency rows must match, in order, the names in
 * the raw dependencies JSON. PrivacyNoteOrTcActivity, given a URL inside the ACTIVITY_PARAMS
 * bundle, must load exactly that URL into its WebView.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.PrivacyUrls
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A12: About lists the app's dependencies; the privacy notice and the terms open their page. */
@RunWith(RobolectricTestRunner::class)
class AboutAndPrivacyTest {
    @Test
    fun aboutListsEachDependency() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val json = about.resources.openRawResource(R.raw.dependencies).bufferedReader().use { it.readText() }
        // Only each entry's name field is compared. The JSON array's order is the expected row
        // order, and every row must be a TextView or the cast fails.
        val names = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        val list = about.findViewById<ViewGroup>(ViewIds.dep_list)
        assertEquals(names, (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun privacyNoticeLoadsItsUrl() {
        val url = PrivacyUrls.privacyNoticeUrl()
        // The URL travels under ARG_URL inside a Bundle extra named ACTIVITY_PARAMS.
        // MainActivityTest reads the same shape from the intents the drawer starts.
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyNoteOrTcActivity::class.java)
            .putExtra("ACTIVITY_PARAMS", Bundle().apply { putString(PrivacyNoteOrTcActivity.ARG_URL, url) })
        val page = Robolectric.buildActivity(PrivacyNoteOrTcActivity::class.java, intent).setup().get()
        // The WebView shadow's lastLoadedUrl records the URL passed to loadUrl, so the check only
        // compares that recorded string.
        assertEquals(url, shadowOf(page.findViewById<WebView>(ViewIds.tc_wv)).lastLoadedUrl)
    }
}
