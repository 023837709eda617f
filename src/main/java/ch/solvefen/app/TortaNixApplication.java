/*
 * Sets up app-wide state at startup. On first launch it stores a random UUID under
 * APP_DEVICE_IDENTIFIER in the default shared preferences, and later launches reuse it. It then
 * configures the OneSignal push SDK and asks for notification permission. The constants give other
 * code a version label and a device-specific user-agent string.
 */
package ch.solvefen.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.onesignal.OneSignal;

import java.util.UUID;

public class TortaNixApplication extends Application
{
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    public static final String APP_VERSION_STRING = "TortaNix/2.0 (Build 5)";
    /**
     * Built once when the class loads, for example "TortaNix/2.0 (5); Android 13/33 " followed by
     * the model name.
     */
    public static final String USER_AGENT_STRING = "TortaNix/2.0 (5); Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + " " + Build.MODEL;
    public static final String APP_DEVICE_IDENTIFIER = "ch.tortanix.infoapp.TortanixApplication.APP_DEVICE_IDENTIFIER";

    @Override public void onCreate()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        // Only a missing key triggers generation, so the identifier stays stable until app data is
        // cleared.
        if (!sharedPreferences.contains( APP_DEVICE_IDENTIFIER ) )
        { // generate device identifier
            UUID uuid = UUID.randomUUID();
            String identifier = uuid.toString();
            sharedPreferences.edit().putString( APP_DEVICE_IDENTIFIER, identifier ).apply();
        }

        // Debugging
        OneSignal.setLogLevel( OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE );

        // OneSignal Initialization
        OneSignal.initWithContext( this );
        OneSignal.setAppId( ONESIGNAL_APP_ID );

        // Shows the native Android notification permission prompt.
        OneSignal.promptForPushNotifications();

        super.onCreate();
    }
}
