// Stand-in for Firebase Crashlytics, whose crash-report service can't be had here: recorded
// exceptions are logged.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance()
    {
        return INSTANCE;
    }

    public void recordException( Throwable throwable )
    {
        Log.e( "FirebaseCrashlytics", "recorded exception", throwable );
    }
}
