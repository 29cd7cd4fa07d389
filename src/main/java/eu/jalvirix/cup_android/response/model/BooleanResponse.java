/*
 * Immutable value holding a response's id, error code and boolean result; equality, hashing and
 * toString cover all three fields, while only errorCode and result have getters.
 */
package eu.jalvirix.cup_android.response.model;

public final class BooleanResponse {

    private final int id;
    private final int errorCode;
    private final boolean result;

    public BooleanResponse(int id, int errorCode, boolean result) {
        this.id = id;
        this.errorCode = errorCode;
        this.result = result;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final boolean getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference returns true at once; null or another type fails instanceof and returns
        // false.
        if (this != o) {
            if (o instanceof BooleanResponse) {
                BooleanResponse other = (BooleanResponse) o;
                return (id == other.id && errorCode == other.errorCode) && result == other.result;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: id 2, errorCode 0, result true gives (2*31+0)*31+1 = 1923.
        return ((id * 31 + errorCode) * 31 + (result ? 1 : 0));
    }

    @Override
    public String toString() {
        return "BooleanResponse(id=" + id + ", errorCode=" + errorCode + ", result=" + result + ")";
    }

}
