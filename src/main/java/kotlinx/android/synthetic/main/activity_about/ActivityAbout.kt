/*
 * Each property repeats the findViewById search on every read, so code that reads one several
 * times can keep it in a local instead.
 */
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import eu.jalvirix.cup_android.ViewIds

/**
 * The views of layout activity_about, under the names AboutActivity imports (a lookup each).
 */
val Activity.toolbar: Toolbar get() = findViewById(ViewIds.toolbar)
val Activity.version: TextView get() = findViewById(ViewIds.version)
val Activity.dep_list: ViewGroup get() = findViewById(ViewIds.dep_list)
