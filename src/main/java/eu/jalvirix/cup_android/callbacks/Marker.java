package eu.jalvirix.cup_android.callbacks;

/**
 * Declares no methods, so implementing it only tags a type.
 */
public interface Marker {
}
