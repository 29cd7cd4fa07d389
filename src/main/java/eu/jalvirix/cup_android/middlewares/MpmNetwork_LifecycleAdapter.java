/*
 * Relays lifecycle changes to an MpmNetwork: a resume event triggers onForeground and a pause
 * event triggers onBackground; every other event, and any onAny dispatch, does nothing. A non-null
 * MethodCallsLogger must approve each call first, so the same method is not invoked twice for one
 * event.
 */
package eu.jalvirix.cup_android.middlewares;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MpmNetwork_LifecycleAdapter implements GeneratedAdapter {
    final MpmNetwork network;

    MpmNetwork_LifecycleAdapter(MpmNetwork network) {
        this.network = network;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Work happens only when onAny is false.
        boolean dispatch = !onAny;
        if (dispatch) {
            if (event == Lifecycle.Event.ON_RESUME) {
                if (!hasLogger || logger.approveCall("onForeground", 1)) {
                    network.onForeground();
                }
                // Ends after the resume branch so the pause comparison is not evaluated.
                return;
            }
            Lifecycle.Event pauseEvent = Lifecycle.Event.ON_PAUSE;
            if (event == pauseEvent) {
                if (!hasLogger || logger.approveCall("onBackground", 1)) {
                    network.onBackground();
                }
            }
        }
    }
}
