/*
 * Groups the library's numeric result codes with readable descriptions: negative codes for errors,
 * positive ones for successes and for field identifiers. Many entries take their code from the
 * entry just before them, so codes run in consecutive blocks. Outcome reduces an optional success
 * constant to a code and description that callers may overwrite afterwards.
 */
package com.dorvera.moblibexcomgateway.interfaces

object ECGConstants {
    enum class ErrorMessages(val code: Int, val description: String) {
        ECG_ERROR(0, "Operation ERROR"),
        UNKNOWN_ERROR(-1, "Unknown error"),
        AUTHENTICATION_ERROR(-4, "Authentication error"),
        CONNECTION_ERROR(-6, "Connection error"),
        CONNECTION_LOST_ERROR(-7, "Connection with PCM was lost"),
        TIMEOUT_ERROR(-8, "Timeout error"),
        BAD_URL_ERROR(-12, "Bad URL error"),
        INVALID_PROTOCOL_BUFFER_ERROR(-4200, "Invalid Protocol Buffer error"),

        /**
         * A chained code reads the earlier entry while the enum is being initialized, so each
         * entry must come after the one it refers to; here the parse error is -4201 and WRITE_KO
         * is -4202.
         */
        PCM_RESPONSE_PARSE_ERROR(INVALID_PROTOCOL_BUFFER_ERROR.code - 1, "PCM response parse error"),
        WRITE_KO(PCM_RESPONSE_PARSE_ERROR.code - 1, "Write KO!!!"),

        /**
         * Counts down from -7001 to MAXIMUM_ATTEMPTS_REACHED_ERROR at -7009, then on to
         * APP_NOT_FOUND_ERROR at -7012.
         */
        BT_NOT_SUPPORTED_ERROR(-7001, "This device doesn't have a BT device"),
        NO_BT_DEVICES_AVAILABLE_ERROR(BT_NOT_SUPPORTED_ERROR.code - 1, "No BT devices available"),
        CANNOT_START_SCAN_BT_IS_OFF_ERROR(NO_BT_DEVICES_AVAILABLE_ERROR.code - 1, "BT module is turned OFF, cannot start BT scan"),
        CANNOT_START_SCAN_NO_LOCATION_PERMISSION_ERROR(CANNOT_START_SCAN_BT_IS_OFF_ERROR.code - 1, "App doesn't have location permission, cannot start BT scan"),
        CANNOT_START_BTLE_SCAN_ERROR(CANNOT_START_SCAN_NO_LOCATION_PERMISSION_ERROR.code - 1, "BT module is turned OFF, cannot start BT scan"),
        PAIRING_ERROR(CANNOT_START_BTLE_SCAN_ERROR.code - 1, "Pairing error"),
        NO_PAIRED_DEVICES_ERROR(PAIRING_ERROR.code - 1, "No paired devices was found"),
        BT_IS_OFF_ERROR(NO_PAIRED_DEVICES_ERROR.code - 1, "BT module is turned OFF"),
        MAXIMUM_ATTEMPTS_REACHED_ERROR(BT_IS_OFF_ERROR.code - 1, "Maximum reconnection attempts was reached"),

        /**
         * Inserting an entry anywhere in this chain shifts the code of every entry after it, so
         * existing codes change.
         */
        SUBSCRIPTION_FAILED_ERROR(MAXIMUM_ATTEMPTS_REACHED_ERROR.code - 1, "Subscribe KO"),
        ADD_PUBLISH_SERVICE_FAILED_ERROR(SUBSCRIPTION_FAILED_ERROR.code - 1, "Publish service add KO"),
        APP_NOT_FOUND_ERROR(ADD_PUBLISH_SERVICE_FAILED_ERROR.code - 1, "Current app not found in pcm")
    }

    internal enum class InternalErrMessages(val code: Int, val description: String) {
        /**
         * READ_KO at -6001 mirrors InternalAssertMessages.READ_OK at 6001.
         */
        READ_KO(-6001, "Read KO!!!")
    }

    enum class AssertMessages(val code: Int, val description: String) {
        /**
         * Success codes count up from 9001, so WRITE_OK ends at 9008.
         */
        ECG_SUCCESS(9001, "Operation SUCCEED"),
        BT_SCAN_START_SUCCESS(ECG_SUCCESS.code + 1, "BT devices scan started"),
        PAIRING_DONE(BT_SCAN_START_SUCCESS.code + 1, "Pairing done"),
        CONNECTION_DONE(PAIRING_DONE.code + 1, "BT connection done"),
        CONNECTION_STATE_CHANGE(CONNECTION_DONE.code + 1, "BT connection state change"),
        BT_STATE_CHANGE(CONNECTION_STATE_CHANGE.code + 1, "BT state change"),
        MESSAGE_WEB_VIEW_DID_FINISH_LOADING(BT_STATE_CHANGE.code + 1, "WebView finished resources loading"),
        WRITE_OK(MESSAGE_WEB_VIEW_DID_FINISH_LOADING.code + 1, "Write OK")

    }

    internal enum class InternalAssertMessages(val code: Int, val description: String) {
        READ_OK(6001, "Read OK"),
        OPEN_WEB_SOCKET_OK(READ_OK.code + 1, "Publish service added OK")
    }

    enum class InternalFieldIdentifiers(val code: Int, val description: String) {
        /**
         * Codes 7001 to 7003 are positive, so they never equal the negative Bluetooth error codes
         * of the same size.
         */
        PCM_RESPONSE_CODE(7001, "ResponseCode"),
        PCM_RESPONSE_STRING(PCM_RESPONSE_CODE.code + 1, "ResponseString"),
        PCM_RESPONSE_SOCKET_ID(PCM_RESPONSE_STRING.code + 1, "ResponseWebSocketID")
    }

    enum class FieldIdentifiers(val code: Int, val description: String) {
        /**
         * Codes 8001 to 8003; PCM_RESPONSE_STRING has the same description as the internal entry
         * of that name but code 8002 rather than 7002.
         */
        PCM_RESPONSE_BYTE_ARRAY(8001, "ResponseByteArray"),
        PCM_RESPONSE_STRING(PCM_RESPONSE_BYTE_ARRAY.code + 1, "ResponseString"),
        PCM_RESPONSE_TAG_ARRAY(PCM_RESPONSE_STRING.code + 1, "ResponseTagArray")
    }

    class Outcome(success: AssertMessages? = null){
        /**
         * Only whether success is null matters: any non-null constant, such as PAIRING_DONE, still
         * gives ECG_SUCCESS 9001, and no argument gives ECG_ERROR 0.
         */
        var code: Int = if (success != null) {
            AssertMessages.ECG_SUCCESS.code
        } else {
            ErrorMessages.ECG_ERROR.code
        }

        /**
         * The description follows the same null test as code; both are var, so a caller can set a
         * specific error such as TIMEOUT_ERROR (-8) after construction.
         */
        var description: String = if (success != null) {
            AssertMessages.ECG_SUCCESS.description
        } else {
            ErrorMessages.ECG_ERROR.description
        }

    }
}
