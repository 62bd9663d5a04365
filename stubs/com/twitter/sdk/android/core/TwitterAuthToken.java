// Stand-in for the Twitter SDK's TwitterAuthToken (com.twitter.sdk.android.core.TwitterAuthToken),
// the token the Digits stand-in makes for each sign-in. Only what the app uses.
package com.twitter.sdk.android.core;

/**
 * Token made for one sign-in. Its text form is the token itself.
 */
public class TwitterAuthToken extends AuthToken {

    private final String token;

    public TwitterAuthToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
