/*
 * Shows a web page in a WebView under a toolbar whose navigation button closes the activity and
 * whose title becomes the page's title once loading finishes. The address comes from a bundle
 * extra named ACTIVITY_PARAMS, which callers must fill with a String under ARG_URL.
 */
package eu.jalvirix.cup_android.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds

class PrivacyNoteOrTcActivity : AppCompatActivity() {

    /**
     * Lazy, so the intent is read on first use in onCreate, and a value that is not a String
     * becomes null.
     */
    private val url by lazy {
        intent.getBundleExtra("ACTIVITY_PARAMS")[PrivacyNoteOrTcActivity.ARG_URL] as? String
    }

    companion object {
        const val ARG_URL = "PrivacyNoteOrTcActivity.ARG_URL"
    }

    /**
     * statusBarColor only shows when the window has FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
     * FLAG_TRANSLUCENT_STATUS cleared.
     */
    private fun configureStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(window.context, R.color.colorPrimaryDark)
    }


    @SuppressLint("SetTextI18n", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_note_or_tc)

        configureStatusBar()

        findViewById<Toolbar>(ViewIds.toolbar)?.title = ""
        setSupportActionBar(findViewById(ViewIds.toolbar))

        // Set after setSupportActionBar, whose wrapper installs its own navigation handler, so
        // this finish call is the one that runs.
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(ViewIds.tc_wv)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }

            // With a WebViewClient set, links open inside this WebView, so the title follows each
            // page that finishes loading.
            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<Toolbar>(ViewIds.toolbar)?.title = view?.title
            }
        }
        webView.loadUrl(url)
    }

}
