/*
 * Pairs each message field constant with the exact key string it stands for, returned unchanged by
 * getValue. The keys differ from the constant names in case and spelling, so code that reads or
 * writes a field must use getValue rather than name().
 */
package eu.jalvirix.cup_android.codes;

public enum MessageField {

    NAME("name"),
    ID("id"),
    ERROR_CODE("errorcode"),
    RESULT("result"),
    STATUS("ras_status"),
    STATUS_CHANGED_REASON("ras_status_changedReason"),
    CONNECTED("rte_connected"),
    CURRENT_SESSION_DATE("currentRasSessionDate"),
    START_SESSION_DATE("startRasSessionDate"),
    /**
     * Same key string as CONNECTED, so a search over values() by key string would match CONNECTED
     * first.
     */
    RTE_CONNECTED("rte_connected"),
    PAIRING_CODE("_pairingCode"),
    PAIRING_TIMEOUT("_pairingCodeTimeout"),
    DEALER_NAME("dealerName"),
    TYPE("type"),
    DATA("data"),
    SUBSCRIPTION_STATE("subscritpionState"),
    DISPLAY_TEXT("displayText"),
    JOB_ID("jobID"),
    JOB_STATUS("jobStatus"),
    JOB_RESULT("jobResult"),
    DATE_STARTED("dateStarted"),
    DATE_FINISHED("dateFinished"),
    MORE_INFO("moreInfo"),
    ACTIVE("active"),
    PROGRESS("progress"),
    IS_INDETERMINATE("isIndeterminate"),
    CAN_TERMINATE("canTerminate"),
    IS_SUMMARY_JOB("isSummaryJob"),
    TASK_NUMBER("tasksNumber"),
    REPORT_ACTIVITY("reportActivity"),
    ACTIVITY_ID("activity"),
    ACTIVITY_SEVERITY("severity"),
    ACTIVITY_EXTRA("extra");

    private final String value;

    MessageField(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
