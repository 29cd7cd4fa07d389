/*
 * Formats epoch milliseconds as locale-styled date-time text and parses date strings against fixed
 * patterns and zones, returning epoch millisecond 0 when parsing fails.
 */
package eu.jalvirix.cup_android.privacy

import android.annotation.SuppressLint
import timber.log.Timber
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class DateUtils {
    enum class DateFormatPattern(val pattern: String) {
        ISO_MILLIS("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
        ISO_SECONDS("yyyy-MM-dd'T'HH:mm:ss"),
    }

    enum class TimeZoneOption(val timeZoneId: String) {
        GMT_PLUS_2("GMT+2:00"),
    }

    companion object {
        /**
         * Uses the default locale's date-time format and the default time zone, so the same
         * milliseconds can render differently on different devices.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun formatDateTime(milliseconds: Long, dateStyle: Int = DateFormat.MEDIUM, timeStyle: Int = DateFormat.MEDIUM): String =
                SimpleDateFormat.getDateTimeInstance(dateStyle, timeStyle).format(Date(milliseconds)).toString()

        @SuppressLint("SimpleDateFormat")
        fun parseDate(dateString: String,
                      pattern: DateFormatPattern = DateFormatPattern.ISO_MILLIS,
                      timeZone: TimeZoneOption? = null): Date = try {
            SimpleDateFormat(pattern.pattern).apply {
                // Without a zone option the text is read as UTC; the quoted 'Z' in ISO_MILLIS is
                // matched as literal text, so it never sets the zone.
                this.timeZone = TimeZone.getTimeZone(timeZone?.timeZoneId ?: "UTC")
            }.parse(dateString)
        } catch (e: ParseException) {
            // The exception is only logged. The Calendar is then set to the epoch start in UTC,
            // and its milliseconds are cleared because getInstance keeps the current ones.
            Timber.d(e)
            // Fallback date when the string cannot be parsed
            Calendar.getInstance().apply { this.timeZone = TimeZone.getTimeZone("UTC") }.apply { set(1970, Calendar.JANUARY, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.time
        }
    }
}
