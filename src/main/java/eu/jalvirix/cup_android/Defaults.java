/*
 * Holds the single app-wide default storage preset, StorageType.DEFAULT.
 */
package eu.jalvirix.cup_android;

import eu.jalvirix.cup_android.storage.StorageType;

public final class Defaults {
    public static final StorageType defaultPreset = StorageType.DEFAULT;
}
