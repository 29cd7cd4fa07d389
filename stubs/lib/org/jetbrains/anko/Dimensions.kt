// Stand-in for Anko's dimension helper (org.jetbrains.anko.dip), which no registry serves.
package org.jetbrains.anko

import android.view.View

/** [value] density-independent pixels in pixels on this view's screen. */
fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
