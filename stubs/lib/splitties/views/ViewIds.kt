// Stand-in for Splitties' views helpers (splitties.views), as the app calls them.
package splitties.views

import android.view.View

/** A view id that no other generated id and no aapt id takes. */
fun generateViewId(): Int = View.generateViewId()
