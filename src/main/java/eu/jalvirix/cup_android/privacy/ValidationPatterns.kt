package eu.jalvirix.cup_android.privacy

import java.util.regex.Pattern

class ValidationPatterns {

    /**
     * Every pattern is anchored at both ends, so the whole input must match. In phonePattern the
     * optional '+' is not counted in the 5–14 digits.
     */
    companion object {
        /** Only integer numbers between 5 and 14 digits */
        val numericPattern: Pattern = Pattern.compile("^[0-9]{5,14}$")

        /** Similar to the numericPattern but you can add a leading '+' */
        val phonePattern: Pattern = Pattern.compile("^[+]?[0-9]{5,14}$")

        /** 8 to 64 characters with at least one digit, one lowercase, one uppercase and one special character */
        val passwordPattern: Pattern =
            Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!,?,£,$,%,&,=,@,#,+,^]).{8,64}$")

        /** 1 to 64 word characters, apostrophes or spaces */
        val nameTextPattern: Pattern = Pattern.compile("^[\\w’ ]{1,64}$")
    }
}
