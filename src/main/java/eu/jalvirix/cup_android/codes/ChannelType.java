/*
 * Maps the two channel kinds to their strings: EVENTS to "ws", REQUESTS to "apiclient".
 */
package eu.jalvirix.cup_android.codes;

public enum ChannelType {

    EVENTS("ws"),
    REQUESTS("apiclient");

    private final String value;

    ChannelType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
