/*
 * Room type converters that store a Date as its epoch milliseconds in a Long and read it back;
 * null maps to null both ways.
 */
package eu.jalvirix.cup_android.data_storage.converter;

import androidx.room.TypeConverter;

import java.util.Date;

public final class DateConverter {
    @TypeConverter
    public final Date toDate(final Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public final Long toTimestamp(final Date date) {
        return date == null ? null : date.getTime();
    }
}
