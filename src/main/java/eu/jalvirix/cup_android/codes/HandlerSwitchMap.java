package eu.jalvirix.cup_android.codes;

// Ordinal lookup table for switch statements over BridgeCommand
public final class HandlerSwitchMap {
    /**
     * One slot per BridgeCommand constant. Unlisted constants stay 0, so a switch using this table
     * falls to its default for them.
     */
    public static final int[] $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand = new int[BridgeCommand.values().length];

    static {
        // Slots are filled by ordinal at class load, so reordering BridgeCommand is harmless. The
        // numbers 1 to 4 must match the case labels that read this table.
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[BridgeCommand.READ_PCM_DATA.ordinal()] = 1;
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[BridgeCommand.REQUEST_AUTHORIZATION.ordinal()] = 2;
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[BridgeCommand.CONNECT_BRIDGE.ordinal()] = 3;
        $SwitchMap$eu$reply$cup_android$protocol$codes$BridgeCommand[BridgeCommand.RECONNECT_BRIDGE.ordinal()] = 4;
    }
}
