/*
 * Two storage choices, DEFAULT and FILE, as plain constants without values.
 */
package eu.jalvirix.cup_android.storage;

public enum StorageType {

    DEFAULT,
    FILE

}
