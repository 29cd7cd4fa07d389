// Stand-in for the sign-in service library (com.microsoft.aad.adal), as the app calls it: the
// error codes of a failed token request.
package com.microsoft.aad.adal;

/**
 * Only two codes here; ADAL's ADALError has many more.
 */
public enum ADALError {
    /** The user cancelled the sign-in. */
    AUTH_FAILED_CANCELLED,
    /** The sign-in failed. */
    AUTH_FAILED
}
