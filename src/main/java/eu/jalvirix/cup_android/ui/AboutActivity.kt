/*
 * Shows the about screen. It tints the status bar and sets up the toolbar, where the back arrow
 * finishes the activity. It shows a fixed version string and adds one TextView for each entry of a
 * bundled JSON array resource to dep_list.
 */
package eu.jalvirix.cup_android.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.privacy.LocaleHelper
import eu.jalvirix.cup_android.privacy.getAppString
import kotlinx.android.synthetic.main.activity_about.*
import org.json.JSONArray

class AboutActivity : AppCompatActivity() {
    /**
     * The translucent flag is cleared first because statusBarColor only takes effect while the
     * window draws the system bar backgrounds itself.
     */
    private fun setupStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(window.context, R.color.colorPrimaryDark)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setupStatusBar()
        toolbar?.title = getAppString(R.string.menu_about)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        version.text = "v1.0.3"
        // read json dependencies

        val jsonString = applicationContext.resources.openRawResource(R.raw.dependencies).bufferedReader()
            .use { it.readText() }
        // The raw resource must be a JSON array of objects, each with a "name" key; any other
        // shape throws JSONException and stops onCreate.
        val jArray = JSONArray((jsonString))
        for (i in 0 until jArray.length()) {
            val jObject = jArray.getJSONObject(i)
            val tv = TextView(this)
            tv.text = jObject.getString("name")
            val padding = LocaleHelper.dpToPx(8F, this).toInt()
            tv.setPadding(0, padding, padding, 0)
            // getDimension already returns pixels, so the size is applied in PX units to avoid
            // scaling it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.about_size))
            dep_list.addView(tv)
        }
    }
}
