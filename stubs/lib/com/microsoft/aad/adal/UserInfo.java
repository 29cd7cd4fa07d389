// Stand-in for the sign-in service library (com.microsoft.aad.adal), as the app calls it: the
// signed-in user.
package com.microsoft.aad.adal;

public class UserInfo {
    private final String userId;
    private final String displayableId;

    public UserInfo(String userId, String displayableId) {
        this.userId = userId;
        this.displayableId = displayableId;
    }

    /** The displayable id (the email). */
    public String getDisplayableId() {
        return displayableId;
    }

    /** The user id, which a silent token request is made for. */
    public String getUserId() {
        return userId;
    }
}
