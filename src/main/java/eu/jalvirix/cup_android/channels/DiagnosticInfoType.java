/*
 * Six plain constants naming kinds of diagnostic information, carrying no values.
 */
package eu.jalvirix.cup_android.channels;

public enum DiagnosticInfoType {

    PCM_INFO,
    GPS_INFO,
    MODEM_INFO,
    BLUETOOTH_INFO,
    WIFI_INFO,
    FOTA_INFO

}
