// Stand-in for Firebase Crashlytics, which can't be had here: it writes what the app reports to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded", throwable);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        Log.i(TAG, keysAndValues.values.toString());
    }
}
