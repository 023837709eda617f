/*
 * Robolectric tests of the app's offline copy of its web site. The refresh test launches
 * CheminfoActivity through Host against a local server process. It then checks the saved files
 * under BASE_PATH/website, the cache entries, the written cache.plist and the pages the home web
 * view loaded. The other tests cover URLWrapper's mapping between remote URLs and local files,
 * HtmlDownloader's downloads and link rewriting, and CacheManager's ETag and Last-Modified store
 * in a plist file. Those tests build their own files and, for downloads, an in-process HttpServer
 * on a free port.
 */
package ch.solvefen.app.util;

import static ch.solvefen.app.Host.pages;
import static ch.solvefen.app.Host.settle;
import static ch.solvefen.app.Host.top;
import static ch.solvefen.app.Host.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import ch.solvefen.app.Host;
import ch.solvefen.app.activity.CheminfoActivity;
import ch.solvefen.app.fragment.WebSiteFragment;
import ch.solvefen.app.util.wglibrary.html.CacheManager;
import ch.solvefen.app.util.wglibrary.html.HtmlDownloader;
import ch.solvefen.app.util.wglibrary.html.URLWrapper;
import ch.tortanix.infoapp.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Host.RecordingWebView is installed as a shadow; the refresh test counts the pages it reports for
 * the home web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PageRefreshTest {

    /**
     * HOME is the page that relative links are resolved against. It sits in folder de, and the
     * refresh test's site copy is expected under the matching host:port folder.
     */
    private static final String HOME = "http://localhost:8765/de/home.html";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void refreshFetchesThePageAndItsAssetsThenRevalidates() throws Exception {
        Process server = Host.startServer(temp.newFolder());
        try {
            ActivityController<CheminfoActivity> controller = Host.launch();
            CheminfoActivity activity = controller.get();
            // The local copy is kept in a folder named host:port. The saved pages' script links,
            // though written differently, reach the same file. From de/home.html,
            // ../../localhost:8765/js/site.js climbs to website and back into
            // localhost:8765/js/site.js. From de/info.html, ../js/site.js reaches the same script
            // directly.
            File site = new File(CheminfoActivity.BASE_PATH + "/website/localhost:8765");
            String home = Files.readString(new File(site, "de/home.html").toPath());
            assertTrue(home, home.contains("src=\"../../localhost:8765/js/site.js\""));
            assertTrue(Files.readString(new File(site, "de/info.html").toPath()).contains("src=\"../js/site.js\""));
            // the cache keys the files by protocol, host and path
            for (String file : new String[] {"de/home.html", "js/site.js", "de/preload.json", "de/news.html", "de/notfall.html"}) {
                // Each of the five files must have an ETag after launch alone, so the launch must
                // have fetched all of them.
                assertNotNull(file, CheminfoActivity.mCacheManager.getETagString("http://localhost/" + file));
            }
            WebView homeView = webView(activity, R.id.fragmentstore);
            assertEquals(2, pages(homeView).size());

            // Pausing is expected to write the cache out. A new CacheManager read from cache.plist
            // must find both the ETag and the Last-Modified of home.html.
            controller.pause();
            CacheManager written = new CacheManager(new File(CheminfoActivity.BASE_PATH + "/website/cache.plist"));
            assertNotNull(written.getETagString("http://localhost/de/home.html"));
            assertNotNull(written.getModifiedString("http://localhost/de/home.html"));

            // The marker changes only the local copy, not the server's. After the refresh the
            // marker must still be there, so revalidation must not have replaced the file. The web
            // view must still load the page a third time.
            Files.writeString(new File(site, "de/home.html").toPath(), "<!-- kept -->", java.nio.file.StandardOpenOption.APPEND);
            ((WebSiteFragment) top(activity, R.id.fragmentstore)).refreshView();
            settle();
            assertTrue(Files.readString(new File(site, "de/home.html").toPath()).endsWith("<!-- kept -->"));
            assertEquals(3, pages(homeView).size());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void urlsMapBetweenTheSiteAndItsLocalCopy() {
        URLWrapper urls = new URLWrapper("http://localhost:8765/", "/data/website/");
        assertEquals("push:http://localhost:8765/de/news.html", urls.getAbsolutUrlFromRelative("push:news.html", HOME));
        assertEquals("mail:http://localhost:8765/de/?to=a@b.ch", urls.getAbsolutUrlFromRelative("mail:?to=a@b.ch", HOME));
        assertEquals("external://www.example.org/", urls.getAbsolutUrlFromRelative("external://www.example.org/", HOME));
        assertEquals("http://localhost:8765/fr/home.html", urls.getAbsolutUrlFromRelative("../fr/home.html", HOME));

        // Asset URLs are mapped as follows. An absolute URL stays as it is, and a root path joins
        // the site's host and port. The rewritten form ../../localhost:8765/js/site.js maps back
        // to the same remote script, and a plain name resolves next to HOME.
        assertEquals("http://cdn.example.org/x.js", urls.getRemoteAssetUrlFromRelative("http://cdn.example.org/x.js", HOME));
        assertEquals("http://localhost:8765/js/site.js", urls.getRemoteAssetUrlFromRelative("/js/site.js", HOME));
        assertEquals("http://localhost:8765/js/site.js", urls.getRemoteAssetUrlFromRelative("../../localhost:8765/js/site.js", HOME));
        assertEquals("http://localhost:8765/de/preload.json", urls.getRemoteAssetUrlFromRelative("preload.json", HOME));

        assertEquals(new File("/data/website/localhost:8765/de/home.html"), urls.getLocalFile(HOME));
        assertEquals(HOME, urls.getRemoteAddress("file:///data/website/localhost:8765/de/home.html"));
    }

    @Test
    public void downloadFollowsRedirectsAndKeepsTheLocalFileOnErrors() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/page");
                exchange.sendResponseHeaders(301, -1);
            } else if (path.equals("/cut")) {
                // A length of 0 announces a chunked body. Throwing after two bytes skips close(),
                // so the body ends without its final chunk and the client sees a broken stream.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("ne".getBytes());
                exchange.getResponseBody().flush();
                throw new java.io.IOException("connection lost");
            } else if (path.equals("/page")) {
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write("new".getBytes());
            } else {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            File file = new File(temp.getRoot(), "a/page.html");
            // downloadAnyFile returns the final HTTP status. Following the 301 to /page gives 200
            // and writes new, which also creates the missing folder a.
            assertEquals(200, HtmlDownloader.downloadAnyFile(base + "/moved", file.getPath()));
            assertEquals("new", Files.readString(file.toPath()));

            Files.writeString(file.toPath(), "old");
            // A body cut short yields 0 rather than a status, and the 500 yields 500. In both
            // cases the earlier content old stays in place.
            assertEquals(0, HtmlDownloader.downloadAnyFile(base + "/cut", file.getPath()));
            assertEquals("old", Files.readString(file.toPath()));
            assertEquals(500, HtmlDownloader.downloadAnyFile(base + "/broken", file.getPath()));
            assertEquals("old", Files.readString(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void absoluteLinksAreRewrittenKeepingTheirQuotesAndLines() throws Exception {
        File page = new File(temp.getRoot(), "home.html");
        String script = "<script>// note\nvar a = 1;</script>\n";
        Files.writeString(page.toPath(), "<script src='http://localhost:8765/js/site.js'></script>\n" + script);
        HtmlDownloader.readHtmlAndChangeAbsolutLinks(HOME, page.getPath());
        // The single quotes must be kept. The following lines, including the // comment inside the
        // script, must come through byte for byte.
        assertEquals("<script src='../../localhost:8765/js/site.js'></script>\n" + script, Files.readString(page.toPath()));
    }

    @Test
    public void cacheSurvivesWritingAndStartsEmptyWithoutAReadableFile() throws Exception {
        File plist = new File(temp.getRoot(), "cache.plist");
        CacheManager cache = new CacheManager(plist);
        // The plist does not exist yet, so a lookup gives null instead of failing.
        assertNull(cache.getETagString(HOME));
        cache.setETagString(HOME, "\"1-2\"");
        cache.setModifiedString(HOME, "Thu, 17 Dec 2026 10:00:00 GMT");
        cache.writeCacheToPlist();

        // A second CacheManager on the same file must read back both values under the same key.
        CacheManager reread = new CacheManager(plist);
        assertEquals("\"1-2\"", reread.getETagString(HOME));
        assertEquals("Thu, 17 Dec 2026 10:00:00 GMT", reread.getModifiedString(HOME));

        Files.writeString(plist.toPath(), "no plist");
        // A file that is not a plist must give an empty cache rather than an exception.
        assertNull(new CacheManager(plist).getModifiedString(HOME));
    }
}
