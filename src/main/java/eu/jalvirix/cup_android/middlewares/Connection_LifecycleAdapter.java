/*
 * Forwards lifecycle events to a Connection: ON_RESUME calls onForeground and ON_PAUSE calls
 * onBackground, while other events and the onAny pass are ignored. When a MethodCallsLogger is
 * supplied, each call runs only if approveCall accepts it, which keeps one method from running
 * twice for the same event.
 */
package eu.jalvirix.cup_android.middlewares;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Connection_LifecycleAdapter implements GeneratedAdapter {
    final Connection connection;

    Connection_LifecycleAdapter(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls fire only on the event-specific pass, so nothing runs when onAny is true.
        boolean dispatch = !onAny;
        if (dispatch) {
            if (event == Lifecycle.Event.ON_RESUME) {
                if (!hasLogger || logger.approveCall("onForeground", 1)) {
                    connection.onForeground();
                }
                // Returning here skips the pause check, since one event is never both.
                return;
            }
            Lifecycle.Event pauseEvent = Lifecycle.Event.ON_PAUSE;
            if (event == pauseEvent) {
                if (!hasLogger || logger.approveCall("onBackground", 1)) {
                    connection.onBackground();
                }
            }
        }
    }
}
