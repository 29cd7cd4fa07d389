/*
 * Holds two independent lookup tables, one for Severity and one for ProcessStep, each filled by
 * its own static block when the class is initialized, and each turning a constant's ordinal into a
 * small case number.
 */
package eu.jalvirix.cup_android.ui;

import eu.jalvirix.cup_android.codes.ProcessStep;
import eu.jalvirix.cup_android.codes.Severity;

// Maps enum ordinals to the case indices of switches over Severity and ProcessStep.
public final class SeverityAndStepSwitchMap {

    /**
     * For example, severityOrdinals[Severity.WARNING.ordinal()] yields 2, and a Severity constant
     * left unset yields 0.
     */
    public static final int severityOrdinals[] = new int[Severity.values().length];
    static {
        severityOrdinals[Severity.INFO.ordinal()] = 1;
        severityOrdinals[Severity.WARNING.ordinal()] = 2;
        severityOrdinals[Severity.CRITICAL.ordinal()] = 3;
    }
    /**
     * ProcessStep.ERROR maps to 4 here, not the 1 it gets in ErrorStepSwitchMap, so the two tables
     * are not interchangeable.
     */
    public static final int processStepOrdinals[] = new int[ProcessStep.values().length];
    static {
        processStepOrdinals[ProcessStep.INIT_RAS_APP.ordinal()] = 1;
        processStepOrdinals[ProcessStep.INIT_RTE.ordinal()] = 2;
        processStepOrdinals[ProcessStep.PROCESS_EXCEPTION.ordinal()] = 3;
        processStepOrdinals[ProcessStep.ERROR.ordinal()] = 4;
        processStepOrdinals[ProcessStep.START_PROGRESSION.ordinal()] = 5;
        processStepOrdinals[ProcessStep.CHECK_INITIAL_CONDITION.ordinal()] = 6;
        processStepOrdinals[ProcessStep.REQUESTING_ACCESS_CODE.ordinal()] = 7;
        processStepOrdinals[ProcessStep.GENERATED_CODE.ordinal()] = 8;
        processStepOrdinals[ProcessStep.SESSION_ACTIVE.ordinal()] = 9;
        processStepOrdinals[ProcessStep.DEALER_DOWN.ordinal()] = 10;
        processStepOrdinals[ProcessStep.ACCEPT_DEALER.ordinal()] = 11;
    }
}
