// Stand-in for Splitties' resources helpers (splitties.resources), as the app calls them.
package splitties.resources

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The colour of the given resource, for this context's theme. */
fun Context.color(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)
