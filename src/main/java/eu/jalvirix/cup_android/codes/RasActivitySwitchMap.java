/*
 * Maps RasActivity constants to the case numbers 1 to 4 by ordinal. The array's length follows
 * RasActivity.values(), so every constant has a slot and a switch reads
 * rasActivityOrdinals[x.ordinal()].
 */
package eu.jalvirix.cup_android.codes;

// Ordinal lookup table for switch statements over RasActivity
public final class RasActivitySwitchMap {
    /**
     * One slot per RasActivity constant. Unlisted constants stay 0, so a switch using this table
     * falls to its default for them.
     */
    public static final int[] rasActivityOrdinals = new int[RasActivity.values().length];

    static {
        // Slots are filled by ordinal at class load, so reordering RasActivity is harmless. The
        // numbers 1 to 4 must match the case labels that read this table.
        rasActivityOrdinals[RasActivity.READ_PCM_DATA.ordinal()] = 1;
        rasActivityOrdinals[RasActivity.REQUEST_AUTHORIZATION.ordinal()] = 2;
        rasActivityOrdinals[RasActivity.CONNECT_BRIDGE.ordinal()] = 3;
        rasActivityOrdinals[RasActivity.RECONNECT_BRIDGE.ordinal()] = 4;
    }
}
