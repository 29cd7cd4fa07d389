/*
 * Six plain constants classifying a response outcome, starting with NONE.
 */
package eu.jalvirix.cup_android.response.model;

public enum ResponseError {

    NONE,
    GENERAL_ERROR,
    CONNECTION_ERROR,
    SOCKET_ALREADY_OPEN,
    PARSING_RESPONSE,
    RETRYING

}
