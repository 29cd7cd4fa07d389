/*
 * Maps ThemeColor to its ordinal for Room storage and back, so reordering ThemeColor entries
 * changes what stored rows mean.
 */
package eu.jalvirix.cup_android.data_storage.converter

import androidx.room.TypeConverter
import eu.jalvirix.cup_android.protocol.ThemeColor

class ColorConverters {

    @TypeConverter
    fun toColor(index: Int): ThemeColor {
        return ThemeColor.values()[index]

    }

    @TypeConverter
    fun fromColor(color: ThemeColor): Int {
        return color.ordinal
    }

}
