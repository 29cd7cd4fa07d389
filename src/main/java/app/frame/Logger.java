/*
 * Routes log lines to the registered LogListener, or to standard output as "source: message" when
 * none is set; setting null restores that default.
 */
package app.frame;

public class Logger {
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }
    public interface LogListener {
        void log(LogLevel level, String source, String message);
    }
    private static final Object lock = new Object();

    private static LogListener listener;

    public static void setListener(LogListener listener) {
        synchronized (lock) {
            Logger.listener = listener;
        }
    }

    static void log(LogLevel level, String className, String message) {
        // The listener runs while the lock is held, so log calls are serialized and setListener
        // never swaps it mid-call.
        synchronized (lock) {
            if (listener != null) {
                listener.log(level, className, message);
            } else {
                System.out.println(className + ": " + message);
            }
        }
    }
}
