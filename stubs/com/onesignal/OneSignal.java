// Stand-in for the OneSignal push SDK, whose service can't be had here: it keeps what the app gives
// it and logs it, with only the members the app calls.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OneSignal
{
    public enum LOG_LEVEL { NONE, VERBOSE }

    private static final String TAG = "OneSignal";
    private static LOG_LEVEL sLogLevel = LOG_LEVEL.NONE;
    private static String sAppId;
    private static final Map<String, String> sTags = new HashMap<>();

    public static void setLogLevel( LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel )
    {
        sLogLevel = logLevel;
        Log.i( TAG, "log level " + logLevel + ", visual " + visualLogLevel );
    }

    public static void initWithContext( Context context )
    {
        Log.i( TAG, "init with " + context.getPackageName() );
    }

    public static void setAppId( String appId )
    {
        sAppId = appId;
        Log.i( TAG, "app id " + appId );
    }

    public static void promptForPushNotifications()
    {
        Log.i( TAG, "prompt for push notifications" + ( sAppId == null ? " before an app id" : "" ) );
    }

    public static void sendTag( String key, String value )
    {
        sTags.put( key, value );
        if ( sLogLevel == LOG_LEVEL.VERBOSE ) Log.v( TAG, "tag " + key + "=" + value );
    }
}
