// Stand-in for the sign-in service library (com.microsoft.aad.adal), as the app calls it: the
// callback of a token request.
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
