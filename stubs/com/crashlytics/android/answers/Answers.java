// Stand-in for Fabric Answers, which can't be had here: it writes the events the app logs to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase");
    }
}
