/*
 * Pairs each remote call constant with the all-lowercase method string returned by getValue.
 * Constant names and strings differ in places, so callers must send getValue() rather than name().
 */
package eu.jalvirix.cup_android.codes;

public enum RpcMethod {

    INIT_RTE("initrte"),
    PING("ping"),
    GET_CONNECTION_STATUS("getconnectionstatus"),
    IS_RAS_ACTIVE("israsactive"),
    START_REQUEST_ACCESS_CODE("startrequestaccesscode"),
    DISCONNECT("disconnect"),
    /**
     * Sends "requestcurrentaccesscode"; START_REQUEST_ACCESS_CODE is a separate call with its own
     * string.
     */
    REQUEST_ACCESS_CODE("requestcurrentaccesscode"),
    GET_DEALER_INFO("getdealerinfo"),
    ACCEPT_DEALER_CONNECTION("acceptdealerconnection"),
    REFUSE_DEALER_CONNECTION("refusedealerconnection"),
    GET_SUBSCRIPTION_SUMMARY("getsubscriptionsummary"),
    GET_RUNNING_JOB_LIST("getrunningjobslist"),
    GET_RECENT_JOB_LIST("getrecentjobslist"),
    RESTART_JOB("restartjob"),
    GET_IDLE_JOB_LIST("getidlejoblist"),
    SUBMIT_JOB("submitjob"),
    /**
     * DELETE_JOB sends "deleteidlejob", unlike the constant name suggests.
     */
    DELETE_JOB("deleteidlejob"),
    DELETE_ALL_IDLE_JOBS("deleteallidlejobs"),
    /**
     * The string is "clearhistory", not "cleanhistory".
     */
    CLEAN_HISTORY("clearhistory");

    private final String value;

    RpcMethod(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
