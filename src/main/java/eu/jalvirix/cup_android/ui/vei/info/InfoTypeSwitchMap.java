/*
 * Keeps four lookup tables for DiagnosticInfoType, each giving PCM_INFO through FOTA_INFO the case
 * numbers 1 to 6 in the same order. Each table is a separate array filled by its own static block,
 * so they hold equal values but are distinct objects, and writing to one leaves the others
 * unchanged. The blocks run in textual order during class initialization, before any field of this
 * class can be read from outside.
 */
package eu.jalvirix.cup_android.ui.vei.info;

import eu.jalvirix.cup_android.channels.DiagnosticInfoType;

// Maps enum ordinals to the case indices of switches over DiagnosticInfoType.
public final class InfoTypeSwitchMap {

    /**
     * Indexed by ordinal: for example, the slot at GPS_INFO's ordinal holds 2 and the slot at
     * FOTA_INFO's ordinal holds 6, while any constant not named below keeps 0.
     */
    public static final int diagnosticInfoTypeOrdinals[] = new int[DiagnosticInfoType
            .values().length];
    static {
        diagnosticInfoTypeOrdinals[DiagnosticInfoType.PCM_INFO
                .ordinal()] = 1;
        diagnosticInfoTypeOrdinals[DiagnosticInfoType.GPS_INFO
                .ordinal()] = 2;
        diagnosticInfoTypeOrdinals[DiagnosticInfoType.MODEM_INFO
                .ordinal()] = 3;
        diagnosticInfoTypeOrdinals[DiagnosticInfoType.BLUETOOTH_INFO
                .ordinal()] = 4;
        diagnosticInfoTypeOrdinals[DiagnosticInfoType.WIFI_INFO
                .ordinal()] = 5;
        diagnosticInfoTypeOrdinals[DiagnosticInfoType.FOTA_INFO
                .ordinal()] = 6;
    }
    /**
     * Same numbers as diagnosticInfoTypeOrdinals, and the length comes from values(), so each
     * ordinal is in range.
     */
    public static final int diagnosticInfoTypeOrdinalsA[] = new int[DiagnosticInfoType
            .values().length];
    static {
        diagnosticInfoTypeOrdinalsA[DiagnosticInfoType.PCM_INFO
                .ordinal()] = 1;
        diagnosticInfoTypeOrdinalsA[DiagnosticInfoType.GPS_INFO
                .ordinal()] = 2;
        diagnosticInfoTypeOrdinalsA[DiagnosticInfoType.MODEM_INFO
                .ordinal()] = 3;
        diagnosticInfoTypeOrdinalsA[DiagnosticInfoType.BLUETOOTH_INFO
                .ordinal()] = 4;
        diagnosticInfoTypeOrdinalsA[DiagnosticInfoType.WIFI_INFO
                .ordinal()] = 5;
        diagnosticInfoTypeOrdinalsA[DiagnosticInfoType.FOTA_INFO
                .ordinal()] = 6;
    }
    /**
     * Being public final fixes only the array reference; its elements can still be reassigned by
     * any caller.
     */
    public static final int diagnosticInfoTypeOrdinalsB[] = new int[DiagnosticInfoType
            .values().length];
    static {
        diagnosticInfoTypeOrdinalsB[DiagnosticInfoType.PCM_INFO
                .ordinal()] = 1;
        diagnosticInfoTypeOrdinalsB[DiagnosticInfoType.GPS_INFO
                .ordinal()] = 2;
        diagnosticInfoTypeOrdinalsB[DiagnosticInfoType.MODEM_INFO
                .ordinal()] = 3;
        diagnosticInfoTypeOrdinalsB[DiagnosticInfoType.BLUETOOTH_INFO
                .ordinal()] = 4;
        diagnosticInfoTypeOrdinalsB[DiagnosticInfoType.WIFI_INFO
                .ordinal()] = 5;
        diagnosticInfoTypeOrdinalsB[DiagnosticInfoType.FOTA_INFO
                .ordinal()] = 6;
    }
    /**
     * A switch reading this table must use the same 1 to 6 numbering set below.
     */
    public static final int diagnosticInfoTypeOrdinalsC[] = new int[DiagnosticInfoType
            .values().length];
    static {
        diagnosticInfoTypeOrdinalsC[DiagnosticInfoType.PCM_INFO
                .ordinal()] = 1;
        diagnosticInfoTypeOrdinalsC[DiagnosticInfoType.GPS_INFO
                .ordinal()] = 2;
        diagnosticInfoTypeOrdinalsC[DiagnosticInfoType.MODEM_INFO
                .ordinal()] = 3;
        diagnosticInfoTypeOrdinalsC[DiagnosticInfoType.BLUETOOTH_INFO
                .ordinal()] = 4;
        diagnosticInfoTypeOrdinalsC[DiagnosticInfoType.WIFI_INFO
                .ordinal()] = 5;
        diagnosticInfoTypeOrdinalsC[DiagnosticInfoType.FOTA_INFO
                .ordinal()] = 6;
    }
}
