// Stand-in for the Answers analytics kit (com.crashlytics.android.answers.Answers). It sends
// nothing anywhere: each event is written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom event: " + event);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, "purchase event: " + event);
    }
}
