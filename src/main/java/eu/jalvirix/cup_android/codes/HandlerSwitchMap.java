package eu.jalvirix.cup_android.codes;

// Ordinal lookup table for switch statements over RasActivity
public final class HandlerSwitchMap {
    /**
     * One slot per RasActivity constant. Unlisted constants stay 0, so a switch using this table
     * falls to its default for them.
     */
    public static final int[] $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand = new int[RasActivity.values().length];

    static {
        // Slots are filled by ordinal at class load, so reordering RasActivity is harmless. The
        // numbers 1 to 4 must match the case labels that read this table.
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[RasActivity.READ_PCM_DATA.ordinal()] = 1;
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[RasActivity.REQUEST_AUTHORIZATION.ordinal()] = 2;
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[RasActivity.CONNECT_BRIDGE.ordinal()] = 3;
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[RasActivity.RECONNECT_BRIDGE.ordinal()] = 4;
    }
}
