// Stand-in for the sign-in service library (com.microsoft.aad.adal), as the app calls it: a failed
// token request, with its error code.
package com.microsoft.aad.adal;

public class AuthenticationException extends Exception {
    private final ADALError code;

    public AuthenticationException(ADALError code, String message) {
        super(message);
        this.code = code;
    }

    /** The error code. */
    public ADALError getCode() {
        return code;
    }
}
