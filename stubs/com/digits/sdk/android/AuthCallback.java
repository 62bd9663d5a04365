// Stand-in for the Digits sign-in SDK's AuthCallback (com.digits.sdk.android.AuthCallback).
package com.digits.sdk.android;

/**
 * Result of Digits.authenticate, called on the main thread.
 */
public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
