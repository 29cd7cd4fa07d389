// Stand-in for the sign-in service library (com.microsoft.aad.adal), as the app calls it: the
// outcome of a token request.
package com.microsoft.aad.adal;

import java.util.Date;

public class AuthenticationResult {
    /**
     * Only Succeeded here; ADAL's status enum also has Cancelled and Failed.
     */
    public enum AuthenticationStatus { Succeeded }

    private final String accessToken;
    private final AuthenticationStatus status;
    private final UserInfo userInfo;
    private final Date expiresOn;

    public AuthenticationResult(String accessToken, AuthenticationStatus status, UserInfo userInfo, Date expiresOn) {
        this.accessToken = accessToken;
        this.status = status;
        this.userInfo = userInfo;
        this.expiresOn = expiresOn;
    }

    /** The access token. */
    public String getAccessToken() {
        return accessToken;
    }

    /** The status. */
    public AuthenticationStatus getStatus() {
        return status;
    }

    /** The signed-in user. */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /** When the access token expires. */
    public Date getExpiresOn() {
        return expiresOn;
    }
}
