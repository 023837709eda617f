package ch.solvefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import ch.solvefen.app.activity.CheminfoActivity;
import ch.tortanix.infoapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part in the tests: launches the app, waits for its background work, plays the
 * pages and starts the replacement server from stubs/.
 */
public final class Host {

    /** Keeps every url a WebView is given; Robolectric's own shadow keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (!url.startsWith("javascript:")) pages.add(url);
            super.loadUrl(url);
        }
    }

    /** The pages a WebView loaded, in order (needs @Config(shadows = Host.RecordingWebView.class)). */
    public static List<String> pages(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).pages;
    }

    /** The first launch unpacks the bundled site; this launches again, as the user does later. */
    public static ActivityController<CheminfoActivity> launch() {
        ActivityController<CheminfoActivity> first = Robolectric.buildActivity(CheminfoActivity.class).setup();
        settle();
        first.pause().stop().destroy();
        ActivityController<CheminfoActivity> later = Robolectric.buildActivity(CheminfoActivity.class).setup();
        settle();
        return later;
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main thread until the condition holds (Volley and Task answers arrive there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The WebView of the page shown last in a tab's container. */
    public static WebView webView(CheminfoActivity activity, int container) {
        return (WebView) top(activity, container).getView();
    }

    public static Fragment top(CheminfoActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** The local copy of a page of the site, as the WebView is given it. */
    public static String localPage(String path) {
        return "file://" + CheminfoActivity.BASE_PATH + "/website/localhost:8765/" + path;
    }

    /** Calls the page interface "android" of a WebView as the page's script does. */
    public static void page(WebView webView, String method, String... args) throws Exception {
        Object api = shadowOf(webView).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method call = api.getClass().getDeclaredMethod(method, types);
        call.setAccessible(true);
        call.invoke(api, (Object[]) args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View navigationButton(CheminfoActivity activity, int id) {
        return ((ViewGroup) activity.findViewById(R.id.navigationbar)).findViewById(id);
    }

    /** Starts stubs/SiteServer.java on the port of the app's server settings, as the README does. */
    public static Process startServer(File uploads) throws Exception {
        String authority = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.remote_base_url)).getAuthority();
        int port = Integer.parseInt(authority.substring(authority.indexOf(':') + 1));
        try (Socket taken = new Socket("localhost", port)) {
            throw new AssertionError("port " + port + " is taken: stop the server started by hand first");
        } catch (java.io.IOException free) {
            // the port is free for this test's server
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteServer.java",
                String.valueOf(port), "src/main/site/" + authority, uploads.getPath()).inheritIO().start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("localhost", port)) {
                return server;
            } catch (java.io.IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) throw new AssertionError("server did not start");
                Thread.sleep(100);
            }
        }
    }
}
