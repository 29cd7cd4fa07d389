/*
 * Single-constant enum pairing INFO with the string "info", read through getValue.
 */
package eu.jalvirix.cup_android.channels;

public enum InfoKind {

    INFO("info");

    private final String value;

    InfoKind(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
