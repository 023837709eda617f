/*
 * Drives CheminfoActivity under Robolectric through its first and later launches, recreation, tab
 * switching, each link scheme, back navigation, the page script interface and incoming intents.
 * Most tests start from Host.launch, so the bundled site is already unpacked. The click helper
 * routes a url through the WebView's client and settles the work it starts, and the
 * RecordingWebView shadow lets tests compare the exact local files each tab loaded. holdUnzip
 * blocks the serial AsyncTask executor, so a test can observe the activity while unpacking waits.
 */
package ch.solvefen.app.activity;

import static ch.solvefen.app.Host.launch;
import static ch.solvefen.app.Host.localPage;
import static ch.solvefen.app.Host.navigationButton;
import static ch.solvefen.app.Host.page;
import static ch.solvefen.app.Host.pages;
import static ch.solvefen.app.Host.settle;
import static ch.solvefen.app.Host.top;
import static ch.solvefen.app.Host.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.solvefen.app.Host;
import ch.solvefen.app.fragment.NotfallSiteFragment;
import ch.solvefen.app.fragment.WebSiteFragment;
import ch.tortanix.infoapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class CheminfoActivityTest {

    /**
     * Tab containers in tab order home, info, feedback, impressum; the button arrays in the tests
     * use the same order.
     */
    private static final int[] CONTAINERS = {R.id.fragmentstore, R.id.info_tab, R.id.feedback_tab, R.id.impressum_tab};

    @Test
    public void firstLaunchUnpacksTheBundledSiteThenBuildsTheTabs() {
        // Queued before the activity is built, the blocking task runs first on the serial
        // executor, so any AsyncTask the activity starts waits behind it.
        CountDownLatch unzipHeld = holdUnzip();
        CheminfoActivity activity = Robolectric.buildActivity(CheminfoActivity.class).setup().get();
        File base = new File(activity.getExternalFilesDir(null), "website");
        // The archive already exists while the executor is blocked, so copying it does not run on
        // that executor.
        assertTrue(new File(base, "website.zip").exists());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The tab bar is built only once unpacking has finished.
        assertNull(activity.findViewById(R.id.tabbar));

        unzipHeld.countDown();
        // settle waits for the released unzip and runs its main-thread results, which close the
        // dialog and build the tabs.
        settle();
        assertFalse(progress.isShowing());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), CheminfoActivity.BASE_PATH);
        // The archive unpacks below a folder named by the remote authority "localhost:8765", the
        // same layout URLWrapper maps urls to.
        assertTrue(new File(base, "localhost:8765/de/notfall.html").exists());
        for (int container : CONTAINERS) {
            assertTrue(top(activity, container) instanceof WebSiteFragment);
        }
    }

    @Test
    public void closingWhileUnpackingOrLosingTheArchiveKeepsTheSite() {
        CountDownLatch unzipHeld = holdUnzip();
        try {
            // The activity is destroyed while the unzip is still blocked; finally releases the
            // latch even if a lifecycle step throws, else the serial executor would stay blocked.
            Robolectric.buildActivity(CheminfoActivity.class).setup().pause().stop().destroy();
        } finally {
            unzipHeld.countDown();
        }
        settle();
        // Unpacking still completes after its activity is gone.
        assertTrue(new File(CheminfoActivity.BASE_PATH, "website/localhost:8765/de/home.html").exists());

        // This launch finds the site already unpacked, so setup builds the tabs without waiting
        // for settle.
        ActivityController<CheminfoActivity> later = Robolectric.buildActivity(CheminfoActivity.class).setup();
        assertTrue(top(later.get(), R.id.fragmentstore) instanceof WebSiteFragment);
        File zip = new File(CheminfoActivity.BASE_PATH, "website/website.zip");
        // Deleting the archive and then pausing and resuming checks that resume puts it back while
        // the tabs stay in place.
        assertTrue(zip.delete());
        later.pause().resume();
        settle();
        assertTrue(zip.exists());
        assertTrue(top(later.get(), R.id.fragmentstore) instanceof WebSiteFragment);
    }

    @Test
    public void pagesRestoredAfterRecreationStillOpenLinks() {
        // recreate destroys the activity and restores its fragments from saved state, so the
        // restored fragments must reach the new activity.
        ActivityController<CheminfoActivity> controller = launch().recreate();
        settle();
        CheminfoActivity activity = controller.get();
        // The first fragment in the manager is expected to be the home tab's page.
        WebSiteFragment restored = (WebSiteFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals("http://localhost:8765/de/home.html", restored.getUrl());
        // The restored fragment's link callback is called directly; a push link afterwards must
        // still stack news.html on the home tab of the new activity.
        restored.webClientListener_openLink(localPage("de/info.html"));
        click((WebView) restored.getView(), "push:news.html");
        assertEquals("http://localhost:8765/de/news.html", ((WebSiteFragment) top(activity, R.id.fragmentstore)).getUrl());
    }

    @Test
    public void laterLaunchBuildsTheTabsAtOnceAndRefreshesThemOnResume() {
        launch();
        // Only create runs here: the tab bar must exist after onCreate alone when the site is
        // already unpacked.
        ActivityController<CheminfoActivity> later = Robolectric.buildActivity(CheminfoActivity.class).create();
        CheminfoActivity activity = later.get();
        assertNotNull(activity.findViewById(R.id.tabbar));
        later.start();
        // No page is loaded before resume.
        assertTrue(pages(webView(activity, R.id.fragmentstore)).isEmpty());

        // After resume each tab's WebView has loaded exactly one url, the local copy of its own
        // page.
        later.resume();
        String[] tabPages = {"home", "info", "feedback", "impressum"};
        for (int i = 0; i < CONTAINERS.length; i++) {
            assertEquals(Arrays.asList(localPage("de/" + tabPages[i] + ".html")), pages(webView(activity, CONTAINERS[i])));
        }
    }

    @Test
    public void tabButtonsSwitchToTheirTab() {
        CheminfoActivity activity = launch().get();
        int[] buttons = {R.id.info_home, R.id.info_info, R.id.info_feedback, R.id.info_impressum};
        TextView version = activity.findViewById(R.id.appVersionInfoTextView);
        // The order 1, 2, 3, 0 visits every tab once and ends on home; after each click only that
        // tab's container is visible and only its button is selected.
        for (int tab : new int[] {1, 2, 3, 0}) {
            activity.findViewById(buttons[tab]).performClick();
            for (int i = 0; i < CONTAINERS.length; i++) {
                assertEquals(i == tab, activity.findViewById(CONTAINERS[i]).getVisibility() == View.VISIBLE);
                assertEquals(i == tab, activity.findViewById(buttons[i]).isSelected());
            }
            // The version text is visible only on the info tab, index 1.
            assertEquals(tab == 1, version.getVisibility() == View.VISIBLE);
        }
        assertEquals("TortaNix/2.0 (Build 5)", version.getText().toString());
        assertEquals("TortaNix", ((TextView) navigationButton(activity, R.id.navigationbar_middle_text)).getText().toString());
    }

    @Test
    public void linksInPagesOpenTheirTargets() {
        CheminfoActivity activity = launch().get();
        WebView home = webView(activity, R.id.fragmentstore);

        // A tel: link starts the dialer with the number as its data.
        click(home, "tel:+41440000000");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+41440000000"), dial.getData());

        click(home, "external://www.example.org/");
        assertEquals(Uri.parse("http://www.example.org/"), shadowOf(activity).getNextStartedActivity().getData());

        // The started intent wraps the mail intent in EXTRA_INTENT; "to" becomes the address array
        // and the subject is percent-decoded, so "Feedback%20zur%20App" becomes "Feedback zur
        // App".
        click(home, "mail:?to=feedback@tortanix.ch&subject=Feedback%20zur%20App");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"feedback@tortanix.ch"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback zur App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // An empty "to" leaves EXTRA_EMAIL out instead of passing an array holding an empty
        // string.
        click(home, "mail:?to=&subject=Hallo");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // modal: starts a new CheminfoActivity; built from that intent it hides the tab bar and
        // shows the page resolved against the "de" folder.
        click(home, "modal:impressum.html");
        Intent modal = shadowOf(activity).getNextStartedActivity();
        CheminfoActivity modalActivity = Robolectric.buildActivity(CheminfoActivity.class, modal).setup().get();
        assertEquals(View.GONE, modalActivity.findViewById(R.id.tabbar).getVisibility());
        assertEquals("http://localhost:8765/de/impressum.html", ((WebSiteFragment) top(modalActivity, R.id.fragmentstore)).getUrl());

        // push: stacks the page on the current tab; notfall.html gets a NotfallSiteFragment
        // instead of a WebSiteFragment.
        click(home, "push:news.html");
        assertEquals("http://localhost:8765/de/news.html", ((WebSiteFragment) top(activity, R.id.fragmentstore)).getUrl());
        click(home, "push:notfall.html");
        assertTrue(top(activity, R.id.fragmentstore) instanceof NotfallSiteFragment);
    }

    @Test
    public void backPopsTheTabsPagesThenCloses() {
        CheminfoActivity activity = launch().get();
        Button back = (Button) navigationButton(activity, R.id.navigationbar_left_textbutton);
        // The back button is hidden while the tab shows its root page.
        assertEquals(View.GONE, back.getVisibility());

        click(webView(activity, R.id.fragmentstore), "push:news.html");
        WebView news = webView(activity, R.id.fragmentstore);
        // Robolectric loads no real page, so the title callback is fired by hand; afterwards the
        // back button shows for the stacked page.
        shadowOf(news).getWebChromeClient().onReceivedTitle(news, "Neuigkeiten");
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Zurück", back.getText().toString());

        // The pop is queued, so settle runs it before the top fragment is checked.
        back.performClick();
        settle();
        assertEquals("http://localhost:8765/de/home.html", ((WebSiteFragment) top(activity, R.id.fragmentstore)).getUrl());
        assertEquals(View.GONE, back.getVisibility());
        assertFalse(activity.isFinishing());

        // With only the root page left, back closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMenuSharesThePageByMail() throws Exception {
        CheminfoActivity activity = launch().get();
        click(webView(activity, R.id.fragmentstore), "push:news.html");
        WebView news = webView(activity, R.id.fragmentstore);
        // Types and titles are ";"-separated and paired by position; only the email entry appears
        // in the menu checked below.
        page(news, "setRightBarItemClick", "Menu", "email;facebook", "Per E-Mail teilen;Facebook");
        // Share data is "###"-separated key and value pairs.
        page(news, "setOnShareInformation", "fbShareTitle###Neuigkeiten###fbShareDetailText###Neues###fbShareLink###http://x/n.html"
                + "###fbShareImage###http://localhost:8765/img/menu.png");
        // The "image:" prefix makes the right button an image, its path resolved against the
        // page's folder.
        page(news, "rightBbiTitle", "image:../img/menu.png");
        ImageButton imageButton = (ImageButton) navigationButton(activity, R.id.navigationbar_right_button);
        assertEquals(View.VISIBLE, imageButton.getVisibility());
        assertNotNull(imageButton.getDrawable());

        imageButton.performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Per E-Mail teilen"}, menu.getItems());
        menu.clickOnItem(0);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Neuigkeiten", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Neues http://x/n.html", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The share image url is mapped to its local mirror file and shared through a content
        // provider, with ":" encoded as %3A.
        assertEquals("content://ch.tortanix.infoapp.provider/external_files/website/localhost%3A8765/img/menu.png",
                String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void emergencyPageOffersTheContactAndOpensTheUpload() throws Exception {
        CheminfoActivity activity = launch().get();
        click(webView(activity, R.id.fragmentstore), "push:notfall.html");
        WebView notfall = webView(activity, R.id.fragmentstore);
        page(notfall, "rightBbiTitle", "Menü");
        Button menuButton = (Button) navigationButton(activity, R.id.navigationbar_right_textbutton);
        assertEquals("Menü", menuButton.getText().toString());

        // An activity handling ACTION_INSERT of raw contacts is registered so the insert intent
        // resolves once the item is chosen.
        ComponentName contacts = new ComponentName("com.android.contacts", "com.android.contacts.Insert");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(contacts);
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addCategory(Intent.CATEGORY_DEFAULT);
        insert.addDataType(ContactsContract.RawContacts.CONTENT_TYPE);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(contacts, insert);
        menuButton.performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The emergency page offers this single item without the page setting any menu.
        assertArrayEquals(new CharSequence[] {"Kontakt hinzufügen"}, menu.getItems());
        menu.clickOnItem(0);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("TortaNix Notfall", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // This event url starts the upload activity.
        click(notfall, "ch.tortanix.js.event:/triggerdataupload");
        assertEquals(UploadDataActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsIntentOpensTheNewsPageOnce() {
        ActivityController<CheminfoActivity> controller = launch();
        Intent news = new Intent().putExtra(CheminfoActivity.EXTRA_CONTEXT, CheminfoActivity.EXTRA_CONTEXT_GOTONEWS);
        controller.newIntent(news);
        settle();
        CheminfoActivity activity = controller.get();
        assertEquals("http://localhost:8765/de/news.html", ((WebSiteFragment) top(activity, R.id.fragmentstore)).getUrl());
        int fragments = activity.getSupportFragmentManager().getFragments().size();

        // Sending the same intent again must not add fragments.
        controller.newIntent(news);
        settle();
        assertEquals(fragments, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void pageInterfaceSetsEachKindOfRightButton() throws Exception {
        CheminfoActivity activity = launch().get();
        WebView home = webView(activity, R.id.fragmentstore);
        Button textButton = (Button) navigationButton(activity, R.id.navigationbar_right_textbutton);

        WebView feedback = webView(activity, R.id.feedback_tab);
        // The feedback tab is set up while hidden; its title shows on the right button once that
        // tab is selected, so the button follows the visible tab.
        page(feedback, "setRightBarItemClick", "openWebsite", "push:news.html");
        page(feedback, "rightBbiTitle", "Neuigkeiten");
        activity.findViewById(R.id.info_feedback).performClick();
        assertEquals("Neuigkeiten", textButton.getText().toString());
        textButton.performClick();
        settle();
        assertEquals("http://localhost:8765/de/news.html", ((WebSiteFragment) top(activity, R.id.feedback_tab)).getUrl());
        activity.findViewById(R.id.info_home).performClick();

        page(home, "setRightBarItemClick", "openWebsite", "push:news.html");
        page(home, "rightBbiTitle", "News");
        assertEquals("News", textButton.getText().toString());
        textButton.performClick();
        settle();
        assertEquals("http://localhost:8765/de/news.html", ((WebSiteFragment) top(activity, R.id.fragmentstore)).getUrl());

        WebView news = webView(activity, R.id.fragmentstore);
        page(news, "setRightBarItemClick", "refresh", "");
        page(news, "rightBbiTitle", "Neu laden");
        textButton.performClick();
        settle();
        // refresh reloads the local file of the news page, which is the last url recorded.
        assertEquals(localPage("de/news.html"), pages(news).get(pages(news).size() - 1));

        // "foo" is no known menu type, so the menu is empty and no dialog opens; the same instance
        // is still the latest.
        page(news, "setRightBarItemClick", "Menu", "foo", "Foo");
        Dialog before = ShadowDialog.getLatestDialog();
        textButton.performClick();
        assertTrue(before == ShadowDialog.getLatestDialog());

        // A share string ending on a key without value must not throw.
        page(news, "setOnShareInformation", "fbShareTitle###Neuigkeiten###fbShareDetailText");
        // setWebviewZoomable takes no arguments, so page() looks up a method with no parameters.
        page(news, "setWebviewZoomable");
        assertTrue(news.getSettings().getBuiltInZoomControls());

        // dismissModal closes the activity even when it was not opened as a modal.
        page(news, "setRightBarItemClick", "dismissModal", "");
        textButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightBarMenuListsOnlyMenuTypes() throws Exception {
        CheminfoActivity activity = launch().get();
        WebView home = webView(activity, R.id.fragmentstore);
        // The unknown "foo" is dropped; the items are compared as a set, so their order is not
        // tested.
        page(home, "setRightBarItemClick", "Menu", "foo;addContact", "Foo;Kontakt");
        page(home, "rightBbiTitle", "Menü");
        navigationButton(activity, R.id.navigationbar_right_textbutton).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new HashSet<>(Arrays.asList("Kontakt")), new HashSet<>(Arrays.asList(shadowOf(menu).getItems())));
    }

    /** Keeps the first-launch unzip waiting until the latch is counted down. */
    private static CountDownLatch holdUnzip() {
        // One count releases the blocking task and everything queued behind it.
        CountDownLatch unzipHeld = new CountDownLatch(1);
        // Only one task runs at a time on the serial executor, so while this one waits every later
        // AsyncTask waits too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                unzipHeld.await();
            } catch (InterruptedException ignored) {
            }
        });
        return unzipHeld;
    }

    private static void click(WebView webView, String url) {
        // The client must take over the url so the WebView never loads it itself; settle then runs
        // the work the link started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        settle();
    }
}
