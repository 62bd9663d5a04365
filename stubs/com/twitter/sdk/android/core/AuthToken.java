// Stand-in for the Twitter SDK's AuthToken (com.twitter.sdk.android.core.AuthToken), the token
// type of a Digits session. Only what the app uses.
package com.twitter.sdk.android.core;

/**
 * Token of a signed-in session.
 */
public abstract class AuthToken {
}
