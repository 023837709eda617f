/*
 * Checks which urls WebClient hands to its listener and which ones it lets the WebView load in
 * place, using a page in the "de" folder of the local test host.
 */
package ch.solvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import ch.solvefen.app.util.wglibrary.html.URLWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Test
    public void linksGoToTheListenerButThePageItselfLoadsInPlace() {
        String page = "http://localhost:8765/de/home.html";
        List<String> opened = new ArrayList<>();
        WebClient client = new WebClient(opened::add, page, new URLWrapper("http://localhost:8765/", "/data/website/"));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        List<String> links = Arrays.asList("ch.tortanix.js.event:/domready", "tel:+41440000000", "external://www.example.org/",
                "http://localhost:8765/de/news.html", "file:///data/website/localhost:8765/de/info.html");
        for (String link : links) {
            assertTrue(link, client.shouldOverrideUrlLoading(webView, link));
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "feedback.html"));
        // "home.html" resolves to the current page itself, so false is returned and the listener
        // gets nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "home.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, page));

        List<String> expected = new ArrayList<>(links);
        expected.add("http://localhost:8765/de/feedback.html");
        // The five links arrive unchanged and in order, followed by the resolved feedback url; the
        // two calls that returned false add nothing.
        assertEquals(expected, opened);
    }
}
