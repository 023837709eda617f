/*
 * Checks that the application stores a device identifier on its start, that a second onCreate
 * keeps it, and that push setup logs its level, package, app id and permission prompt under one
 * log tag.
 */
package ch.solvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TortaNixApplicationTest {

    @Test
    public void startWritesTheDeviceIdentifierOnceAndSetsUpPush() {
        // Robolectric has already run onCreate for the manifest's Application before the test
        // body, so an identifier must already be stored here.
        TortaNixApplication application = (TortaNixApplication) RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        String identifier = preferences.getString(TortaNixApplication.APP_DEVICE_IDENTIFIER, null);
        assertNotNull(identifier);

        // A second onCreate must reuse the stored identifier and not write a new one.
        application.onCreate();
        assertEquals(identifier, preferences.getString(TortaNixApplication.APP_DEVICE_IDENTIFIER, null));

        // All messages are joined so that a failing assertion prints every push log line at once.
        String push = ShadowLog.getLogsForTag("OneSignal").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
        assertTrue(push, push.contains("log level VERBOSE, visual NONE"));
        assertTrue(push, push.contains("init with ch.tortanix.infoapp"));
        assertTrue(push, push.contains("app id YOUR_ONESIGNAL_APP_ID"));
        assertTrue(push, push.contains("prompt for push notifications"));
    }
}
