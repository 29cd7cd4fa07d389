/*
 * Holds the key strings for the method, id and params members of a JSON-RPC message.
 */
package eu.jalvirix.cup_android.codes;

public enum JsonRpcField {

    METHOD("method"),
    ID("id"),
    PARAMS("params");

    private final String value;

    JsonRpcField(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
