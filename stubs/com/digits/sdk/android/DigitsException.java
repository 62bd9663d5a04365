// Stand-in for the Digits sign-in SDK's DigitsException (com.digits.sdk.android.DigitsException).
package com.digits.sdk.android;

/**
 * Why a sign-in failed.
 */
public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
