/*
 * Gives each ResponseError constant a case number from 1 to 6, looked up by its ordinal, so
 * branching on the number does not depend on the enum's declaration order.
 */
package eu.jalvirix.cup_android.ui;

import eu.jalvirix.cup_android.response.model.ResponseError;

// Maps enum ordinals to the case indices of a switch over ResponseError.
public final class ErrorCodeSwitchMap {

    /**
     * A constant not listed below reads 0, the int default, and matches no numbered case.
     */
    public static final int responseErrorOrdinals[] = new int[ResponseError.values().length];
    static {
        responseErrorOrdinals[ResponseError.NONE.ordinal()] = 1;
        responseErrorOrdinals[ResponseError.GENERAL_ERROR.ordinal()] = 2;
        responseErrorOrdinals[ResponseError.CONNECTION_ERROR.ordinal()] = 3;
        responseErrorOrdinals[ResponseError.SOCKET_ALREADY_OPEN.ordinal()] = 4;
        responseErrorOrdinals[ResponseError.PARSING_RESPONSE.ordinal()] = 5;
        responseErrorOrdinals[ResponseError.RETRYING.ordinal()] = 6;
    }
}
