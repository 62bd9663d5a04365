// Stand-in for the Digits sign-in SDK's DigitsAuthConfig (com.digits.sdk.android.DigitsAuthConfig)
// and its Builder. Only what the app uses.
package com.digits.sdk.android;

/**
 * What Digits.authenticate needs: the callback, and the theme of the sign-in screen (the
 * stand-in shows no screen, so the theme is only kept).
 */
public class DigitsAuthConfig {

    final AuthCallback authCallback;
    final int themeResId;

    private DigitsAuthConfig(AuthCallback authCallback, int themeResId) {
        this.authCallback = authCallback;
        this.themeResId = themeResId;
    }

    public static class Builder {

        private AuthCallback authCallback;
        private int themeResId;

        public Builder withAuthCallBack(AuthCallback authCallback) {
            this.authCallback = authCallback;
            return this;
        }

        public Builder withThemeResId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public DigitsAuthConfig build() {
            return new DigitsAuthConfig(authCallback, themeResId);
        }
    }
}
