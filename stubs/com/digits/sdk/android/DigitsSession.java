// Stand-in for the Digits sign-in SDK's DigitsSession (com.digits.sdk.android.DigitsSession).
package com.digits.sdk.android;

import com.twitter.sdk.android.core.AuthToken;

/**
 * A signed-in phone number and the token made for that sign-in.
 */
public class DigitsSession {

    private final AuthToken authToken;
    private final String phoneNumber;

    public DigitsSession(AuthToken authToken, String phoneNumber) {
        this.authToken = authToken;
        this.phoneNumber = phoneNumber;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
