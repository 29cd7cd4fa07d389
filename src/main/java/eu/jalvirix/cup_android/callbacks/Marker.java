package eu.jalvirix.cup_android.callbacks;

/**
 * Receives the log messages of a view model: every BaseViewModel writes its warnings through
 * logWarning; onMessage takes plain progress messages and ignores them unless overridden.
 */
public interface Marker {
    void logWarning(String message);

    default void onMessage(String message) {
    }
}
