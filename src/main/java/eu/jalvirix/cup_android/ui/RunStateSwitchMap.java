package eu.jalvirix.cup_android.ui;

import eu.jalvirix.cup_android.codes.SessionStatus;

// Maps enum ordinals to the case indices of a switch over SessionStatus.
public final class RunStateSwitchMap {

    /**
     * Any SessionStatus other than RUNNING and TERMINATED leaves its slot at 0.
     */
    public static final int sessionStatusOrdinals[] = new int[SessionStatus.values().length];
    static {
        sessionStatusOrdinals[SessionStatus.RUNNING.ordinal()] = 1;
        sessionStatusOrdinals[SessionStatus.TERMINATED.ordinal()] = 2;
    }
}
