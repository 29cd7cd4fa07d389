/*
 * Defines six hex theme colours. defaultPalette returns them in the fixed order C1, C3, C5, C2,
 * C4, C6, and pickRandom shuffles a fresh list and returns its first element.
 */
package eu.jalvirix.cup_android.protocol

enum class ThemeColor(val hexValue: String) {
    C1("#324E5D"),
    C2("#43B39E"),
    C3("#F0CA4E"),
    C4("#E3793F"),
    C5("#F03355"),
    C6("#6C266D");

    companion object {
        private val byHexValue = values().associateBy(ThemeColor::hexValue)

        fun allValues() = values()

        fun defaultPalette() = arrayOf(
            C1,
            C3,
            C5,
            C2,
            C4,
            C6,
        )

        fun pickRandom() = values().toList().shuffled().first()
    }
}
