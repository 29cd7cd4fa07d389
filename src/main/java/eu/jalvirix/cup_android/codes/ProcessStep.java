/*
 * Eleven plain constants naming process steps; inserting or reordering them shifts their ordinal
 * values.
 */
package eu.jalvirix.cup_android.codes;

public enum ProcessStep {

    ERROR,
    INIT_RTE,
    START_PROGRESSION,
    REQUESTING_ACCESS_CODE,
    CHECK_INITIAL_CONDITION,
    GENERATED_CODE,
    SESSION_ACTIVE,
    ACCEPT_DEALER,
    DEALER_DOWN,
    PROCESS_EXCEPTION,
    INIT_RAS_APP

}
