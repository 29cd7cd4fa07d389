package eu.jalvirix.cup_android

import com.cnhi.sitemanager.R

/**
 * The attribute sets custom views read with obtainStyledAttributes. Each array lists its
 * attributes in the index order the view reads them, which is also their ascending id order, as
 * obtainStyledAttributes requires.
 */
object Styleables {
    /**
     * CupButton: 0 background colour, 1 disabled colour, 2 pressed background colour,
     * 3 background, 4 content, 5 alignment, 6 image, 7 second image, 8 pressed image, 9 text,
     * 10 text colour, 11 text all caps.
     */
    val CupButton = intArrayOf(
        R.attr.cupBackgroundColor,
        R.attr.cupDisabledColor,
        R.attr.cupPressedColor,
        R.attr.cupBackground,
        R.attr.cupContent,
        R.attr.cupAlignment,
        R.attr.cupImage,
        R.attr.cupSecondImage,
        R.attr.cupPressedImage,
        R.attr.cupText,
        R.attr.cupTextColor,
        R.attr.cupTextAllCaps
    )
}
