/*
 * Boots whatever activity the manifest marks as launcher instead of naming CheminfoActivity, then
 * prints the title and, for each of the four tabs, whether it is selected, whether its container
 * is shown and which local pages its WebView loaded.
 */
package ch.solvefen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ch.solvefen.app.activity.CheminfoActivity;
import ch.tortanix.infoapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android's part, played as a phone does it. Robolectric creates the Application that
 * the manifest names; this starts the launcher activity the way a launcher does, with the sticky
 * network broadcast a phone's system keeps, waits for the first-launch unzip, then prints the
 * screen and saves it as target/screen.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        // A sticky broadcast is also delivered to receivers that register later, so the app sees a
        // connectivity state whenever it starts listening.
        application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The launch intent comes from the manifest's launcher entry, so this test follows a
        // change of launcher activity without edits.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible in order; settle then waits
        // for the first-launch unzip and runs what it posted to the main thread.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.settle();

        System.out.println("App:   " + application.getClass().getName() + " running " + launcher.getName());
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.navigationbar_middle_text)).getText());
        int[] buttons = {R.id.info_home, R.id.info_info, R.id.info_feedback, R.id.info_impressum};
        // containers[i] belongs to buttons[i]: both arrays must keep the same tab order.
        int[] containers = {R.id.fragmentstore, R.id.info_tab, R.id.feedback_tab, R.id.impressum_tab};
        for (int i = 0; i < buttons.length; i++) {
            ViewGroup button = activity.findViewById(buttons[i]);
            // pages() below only works because @Config installs the RecordingWebView shadow for
            // every WebView.
            WebView page = (WebView) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(containers[i]).getView();
            System.out.println((button.isSelected() ? "Tab * " : "Tab   ") + ((TextView) button.getChildAt(0)).getText()
                    + (activity.findViewById(containers[i]).getVisibility() == View.VISIBLE ? " (shown)" : "") + ": " + Host.pages(page).toString().replace("file://" + CheminfoActivity.BASE_PATH, ""));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode lets the draw
        // below produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so a missing target folder
        // makes the stream fail.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
