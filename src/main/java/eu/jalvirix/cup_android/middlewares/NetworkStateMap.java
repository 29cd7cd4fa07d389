/*
 * Lets a switch map a ConnectionState to fixed case numbers: disconnected becomes 1, connected 2,
 * and every other state reads 0.
 */
package eu.jalvirix.cup_android.middlewares;

import com.dorvera.moblibexcomgateway.control.network.NetworkManager;

// Ordinal lookup table for switch statements over NetworkManager.ConnectionState
public final class NetworkStateMap {
    /**
     * Sized from values() so every ordinal indexes in range.
     */
    public static final int[] connectionStateOrdinals = new int[NetworkManager.ConnectionState.values().length];

    static {
        connectionStateOrdinals[NetworkManager.ConnectionState.STATE_DISCONNECTED.ordinal()] = 1;
        connectionStateOrdinals[NetworkManager.ConnectionState.STATE_CONNECTED.ordinal()] = 2;
    }
}
