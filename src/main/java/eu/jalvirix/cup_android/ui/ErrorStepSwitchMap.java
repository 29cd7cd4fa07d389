package eu.jalvirix.cup_android.ui;

import eu.jalvirix.cup_android.codes.ProcessStep;

// Maps enum ordinals to the case indices of a switch over ProcessStep.
public final class ErrorStepSwitchMap {

    public static final int processStepOrdinals[] = new int[ProcessStep.values().length];
    static {
        // Only ERROR is mapped; every other ProcessStep ordinal reads 0.
        processStepOrdinals[ProcessStep.ERROR.ordinal()] = 1;
    }
}
