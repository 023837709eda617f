/*
 * An Android activity that shows bundled web content in four tabs, each with its own back stack of
 * fragments, under one navigation bar. Before the screen is built, the website.zip asset is
 * located or copied into external or internal app storage, which sets the static BASE_PATH; when a
 * copy is made, a background unzip starts and init is not run from onCreate. Links raised by
 * fragments go through websiteListener_openLink, which either pushes a fragment onto the active
 * tab's stack or starts another activity. The title and the buttons of the navigation bar are read
 * from the top fragment of the active tab, so mActiveTab must index valid entries of the parallel
 * lists mTabFragmentStack and mTabFragmentLayouts.
 */
package ch.solvefen.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.solvefen.app.TortaNixApplication;
import ch.solvefen.app.fragment.BaseFragment;
import ch.solvefen.app.fragment.NotfallSiteFragment;
import ch.solvefen.app.fragment.WebSiteFragment;
import ch.solvefen.app.util.UnzipperService;
import ch.solvefen.app.util.wglibrary.html.CacheManager;
import ch.solvefen.app.util.wglibrary.html.NavigationBarListener;
import ch.solvefen.app.util.wglibrary.html.URLWrapper;
import ch.solvefen.app.view.NavigationBarView;
import ch.tortanix.infoapp.R;

import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class CheminfoActivity extends FragmentActivity implements WebSiteFragment.WebsiteListener, NavigationBarView.NavigationBarInterface, NavigationBarListener {
	public static final boolean D = true;

	/**
	 * Intent extra key for the page a modal instance opens; the same key is used in
	 * mActiveRightClickParameters for the OPENWEBSITE target.
	 */
	public static final String URL = "intentUrl";

	/**
	 * Intent extra key; when true, init hides the tab bar and loads the URL extra as the home
	 * tab's page.
	 */
	public static final String ISMODAL = "modalActivity";

	private static final String UPLOADIMAGE_PREFIX = "cheminfo_notfall";

	private static final String TAG = "TOX_Activity";

	private FrameLayout mFragmentStore;

	/**
	 * Back stack of the home tab; the top element is the fragment currently shown in that tab.
	 */
	private Stack<BaseFragment> mHomeTabFragments;

	private FragmentManager mFm;

	private FragmentTransaction mFt;

	private LinearLayout mHomeLayout;

	private FrameLayout mInfoTab;

	private Stack<BaseFragment> mInfoTabFragments;

	private LinearLayout mInfoLayout;

	private FrameLayout mFeedbackTab;

	private Stack<BaseFragment> mFeedbackTabFragments;

	private LinearLayout mFeedbackLayout;

	private FrameLayout mImpressumTab;

	private Stack<BaseFragment> mImpressumTabFragments;

	private LinearLayout mImpressumLayout;

	/**
	 * The four tab stacks in the order home, info, feedback, impressum, so the indexes match the
	 * values 0 to 3 set by the click handlers.
	 */
	private ArrayList<Stack<BaseFragment>> mTabFragmentStack;

	/**
	 * Container view ids, kept parallel to mTabFragmentStack so that index i gives the layout that
	 * holds stack i's fragments.
	 */
	private ArrayList<Integer> mTabFragmentLayouts;

	private NavigationBarView navigationBar;

	/**
	 * Index of the visible tab; init sets it to Integer.MAX_VALUE so that the first onHomeClick
	 * counts as a tab change.
	 */
	private int mActiveTab;

	/**
	 * Maps between the remote base URL and the local copy under BASE_PATH; it is used to resolve
	 * relative links, share images and button icons.
	 */
	private URLWrapper mUrlWrapper;

	private File mUploadImage;

	private View mUploadImageView;

	private LocationManager mLocationManager;

	protected Location mPosition;

	private UnzipperService mUnzipperService;
	private ProgressDialog mDialog;

	/**
	 * Stores the storage root chosen by copyFilesToCacheFolder; every local path is built by
	 * appending local_base_path to this root.
	 */
	public static void setBasePath(String basePath) {
		Log.e("APP", "setBasePath: " + basePath);
		BASE_PATH = basePath;
	}

	public static final String BASEPATHPREF = "basePath";

	private SharedPreferences mPrefs;

	/**
	 * Static, so every instance of this activity, modal ones included, reads the same root; it is
	 * null until copyFilesToCacheFolder picks a directory.
	 */
	public static String BASE_PATH;
	/**
	 * Static cache index loaded from cacheInformationFile; it is written back in onPause and
	 * onStop.
	 */
	public static CacheManager mCacheManager;

	/**
	 * Action of the right bar button, copied from the top fragment by setRightBarItemClick and
	 * dispatched in onNavigationBarRightClick.
	 */
	public RIGHTBARCLICK mActiveRightClick;

	/**
	 * Arguments for the right button's action: OPENWEBSITE reads the URL key, and MENU uses the
	 * keys that equal MENUTYPES names.
	 */
	public Map<String, String> mActiveRightClickParameters = new HashMap<>();

	/**
	 * Preference key that copyAssets sets to true whenever a copy attempt throws.
	 */
	public static final String HASSDCARD = "hasSdCard";

	private TextView infoTextView;



	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getPreferences(MODE_PRIVATE);
		// A true result means website.zip is already in place, so the tabs are built now; false
		// means a copy was just made and unpacking runs in the background, with only mDialog
		// showing. Any exception also leaves init unrun, so the tab fields stay null.
		try {
			if (copyFilesToCacheFolder()) {
				Log.e(TAG, "files copied");

				// init builds the same wrapper again from the same arguments.
				mUrlWrapper = new URLWrapper(getString(R.string.remote_base_url), BASE_PATH + getString(R.string.local_base_path));

				init();
			} else {
				Log.e(TAG, "files not copied");
			}
		} catch (Exception ee) {
			Log.e(TAG, "exceptipn während copyFilesToCacheFolder " + ee.getMessage());
		}


		OneSignal.sendTag("lang", getString(R.string.lang));

		// Tests the debuggable bit of the application flags; only debug builds enable remote
		// inspection of WebView contents.
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (isDebuggable == true) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Builds the whole tab UI and needs BASE_PATH to be set first. It can run again (from
	 * onResume), and each run replaces every stack and fragment with fresh roots.
	 */
	public void init() {
		if (mDialog != null) {
			mDialog.cancel();
		}
		mUrlWrapper = new URLWrapper(getString(R.string.remote_base_url), BASE_PATH + getString(R.string.local_base_path));
		// The parts are joined with no separator, so any slashes must be part of the string
		// resources.
		File cacheFile = new File(BASE_PATH + getString(R.string.local_base_path) + getString(R.string.cacheInformationFile));
		mCacheManager = new CacheManager(cacheFile);
		// Each tab file resource is a format string that is filled with the lang string.
		String homePath = getString(R.string.home_tab_file, getString(R.string.lang));
		String infoPath = getString(R.string.info_tab_file, getString(R.string.lang));
		String feedbackPath = getString(R.string.feedback_tab_file, getString(R.string.lang));
		String impressumPath = getString(R.string.impressum_tab_file, getString(R.string.lang));
		setContentView(R.layout.main);

		/*
		 * Check if it is an Intent that should show only one fragment
		 */
		Intent intent = getIntent();
		boolean showAsModal = intent.getBooleanExtra(ISMODAL, false);
		if (showAsModal) {
			findViewById(R.id.tabbar).setVisibility(View.GONE);
			homePath = intent.getStringExtra(URL);
		}

		mFragmentStore = findViewById(R.id.fragmentstore);
		mInfoTab = findViewById(R.id.info_tab);
		mFeedbackTab = findViewById(R.id.feedback_tab);
		mImpressumTab = findViewById(R.id.impressum_tab);
		navigationBar = findViewById(R.id.navigationbar);
		navigationBar.hideRightButton();
		navigationBar.setMiddleText(R.string.app_name);

		mHomeLayout = findViewById(R.id.info_home);
		mInfoLayout = findViewById(R.id.info_info);
		mFeedbackLayout = findViewById(R.id.info_feedback);
		mImpressumLayout = findViewById(R.id.info_impressum);

		mFm = getSupportFragmentManager();
		mHomeTabFragments = new Stack<>();
		// Every stack starts with a single root fragment; onBackPressed finishes the activity
		// instead of popping when only this root is left.
		mHomeTabFragments.push(WebSiteFragment.newInstance(homePath, mUrlWrapper, this));
		mInfoTabFragments = new Stack<>();
		mFeedbackTabFragments = new Stack<>();
		mImpressumTabFragments = new Stack<>();
		mInfoTabFragments.push(WebSiteFragment.newInstance(infoPath, mUrlWrapper, this));
		mFeedbackTabFragments.push(WebSiteFragment.newInstance(feedbackPath, mUrlWrapper, this));
		mImpressumTabFragments.push(WebSiteFragment.newInstance(impressumPath, mUrlWrapper, this));

		mTabFragmentStack = new ArrayList<>();
		mTabFragmentStack.add(mHomeTabFragments);
		mTabFragmentStack.add(mInfoTabFragments);
		mTabFragmentStack.add(mFeedbackTabFragments);
		mTabFragmentStack.add(mImpressumTabFragments);

		mTabFragmentLayouts = new ArrayList<>();
		mTabFragmentLayouts.add(R.id.fragmentstore);
		mTabFragmentLayouts.add(R.id.info_tab);
		mTabFragmentLayouts.add(R.id.feedback_tab);
		mTabFragmentLayouts.add(R.id.impressum_tab);

		// A single transaction attaches the root of each of the four stacks to its own container,
		// so all tabs stay attached and switching tabs only changes container visibility.
		mFt = mFm.beginTransaction();
		for (int i = 0; i < mTabFragmentStack.size(); i++) {
			mFt.add(mTabFragmentLayouts.get(i), mTabFragmentStack.get(i).peek());
		}
		mFt.commit();

		mActiveTab = Integer.MAX_VALUE;
		/*
		 * Show the home tab on first launch
		 */
		onHomeClick(null);

		if (mDialog != null) {
			mDialog.cancel();
		}

		// The version text exists only in some layouts, hence the null check; only the info tab
		// makes it visible.
		infoTextView = findViewById(R.id.appVersionInfoTextView);
		if(infoTextView != null) {
			infoTextView.setText(TortaNixApplication.APP_VERSION_STRING);
			infoTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * @see android.app.Activity#onResume()
	 */

	@Override
	protected void onResume() {
		super.onResume();
		// While the unzip task is still running, the content is incomplete, so nothing is checked
		// or refreshed.
		if ((mUnzipperService != null) && (mUnzipperService.getStatus() == AsyncTask.Status.RUNNING)) {
			// unzipping is still in progress
		} else {
			if (mPrefs == null) {
				mPrefs = getPreferences(MODE_PRIVATE);
			}

			Log.d(TAG, "BasePath is: " + BASE_PATH);
			// The presence of website.zip under BASE_PATH is taken as the sign that the content is
			// installed.
			File websiteZip = new File(BASE_PATH + getString(R.string.local_base_path), "website.zip");
			if (!websiteZip.exists()) {
				Log.d(TAG, "Website Zip not found");

				//recreate zip file
				if (copyFilesToCacheFolder()) {
					init();
				}
			} else {
				if (mCacheManager == null) {
					Log.d(TAG, "ActivityCacheManager is null");
					File cacheFile = new File(BASE_PATH + getString(R.string.local_base_path) + getString(R.string.cacheInformationFile));
					mCacheManager = new CacheManager(cacheFile);
				}
				//refresh all tab view
				for (int i = 0; i < mTabFragmentStack.size(); i++) {
					mTabFragmentStack.get(i).peek().refreshView();
				}
			}
		}
	}

	public static final String EXTRA_CONTEXT = "ch.solvefen.app.activity.CheminfoActivity.EXTRA_CONTEXT";

	public static final String EXTRA_CONTEXT_GOTONEWS = "ch.solvefen.app.activity.CheminfoActivity.EXTRA_CONTEXT_GOTONEWS";

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		//navigate to news Site
		//do not show Site if it was already displayed
		if (intent.hasExtra(EXTRA_CONTEXT) && EXTRA_CONTEXT_GOTONEWS.equals(intent.getExtras().get(EXTRA_CONTEXT))) {
			if (!newsWasAlreadyDisplayed) {
				newsWasAlreadyDisplayed = true;
				websiteListener_openLink("", getString(R.string.news_url));
			}
		}

	}

	/**
	 * Set by the first news request in onNewIntent; later requests are ignored.
	 */
	private boolean newsWasAlreadyDisplayed = false;

	/**
	 * Picks the storage root in a fixed order: external zip present, then internal zip present,
	 * then copy the asset to external storage, then copy it to internal storage. It returns true
	 * when a zip already exists or when both copies fail, and false when a copy succeeded and
	 * unzipping has started.
	 */
	private boolean copyFilesToCacheFolder() {
		String externalDirPath = CheminfoActivity.this.getExternalFilesDir(null).getAbsolutePath();
		String internalDirPath = CheminfoActivity.this.getFilesDir().getAbsolutePath();
		File dir = new File(externalDirPath + getString(R.string.local_base_path));
		// mkdirs also returns false when the directory already exists, so the log line below does
		// not mean the folder is missing.
		if (dir.mkdirs()) {
			Log.e(TAG, "folder created " + dir.getAbsolutePath());
		} else {
			Log.e(TAG, "folder not here " + dir.getAbsolutePath());
		}
		File zipFile = new File(dir.getAbsolutePath(), "website.zip");

		if (!zipFile.exists()) {

			File internalDir = new File(internalDirPath + getString(R.string.local_base_path));
			//check whether zip file existis in internal folder
			File zipFileInternal = new File(internalDir.getAbsolutePath(), "website.zip");

			if (zipFileInternal.exists()) {
				setBasePath(internalDirPath);
				return true;
			}

		} else {
			Log.e(TAG, "part 4 - zip ist vorhaden im externen speicher. alles in ordnung.");
			setBasePath(externalDirPath);
			return true;
		}

		// The indeterminate progress dialog stays up until init cancels it.
		mDialog = ProgressDialog.show(this, "", getString(R.string.copyFilesToExternalStorage), true);
		Log.e("App", "copy website.zip to getExternalFilesDir() + " + getString(R.string.local_base_path));
		if (copyAssets("website.zip", externalDirPath + getString(R.string.local_base_path))) {
			Log.e(TAG, "part 5");
			Log.e(TAG, "copy files to external storage");
			setBasePath(externalDirPath);
			// The archive is unpacked into the same directory it was copied into.
			mUnzipperService = new UnzipperService(getApplicationContext(), this, dir.getAbsolutePath(), dir.getAbsolutePath());
			mUnzipperService.execute("website.zip");
		} else {
			Log.e(TAG, "part 6");
			Log.e(TAG, "copy files to internal storage");
			File internalDir = new File(internalDirPath + getString(R.string.local_base_path));

			internalDir.mkdirs();
			//no Zip exists
			if (copyAssets("website.zip", internalDirPath + getString(R.string.local_base_path))) {
				setBasePath(internalDirPath);
				mUnzipperService = new UnzipperService(getApplicationContext(), this, internalDir.getAbsolutePath(), internalDir.getAbsolutePath());
				mUnzipperService.execute("website.zip");
			} else {
				// Copying to internal storage failed as well
				return true;
			}
		}

		return false;
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// A stack of size 1 holds only the tab's root, so back leaves the activity. For example,
		// home [root, detail] pops detail and stays open.
		if (mTabFragmentStack.get(mActiveTab).size() < 2) {
			finish();
		} else {
			mFt = mFm.beginTransaction();
			mFt.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
			// The top fragment is popped from the stack and removed from the container in one
			// animated transaction; the fragment below it was never removed, so it shows again.
			mFt.remove(mTabFragmentStack.get(mActiveTab).pop());
			mFt.commit();

			// The null arguments are not used; these calls reload the title and the right button
			// from the new top fragment.
			changeNavigationBarTitle(null);
			setRightBarItemText(null);
			setRightBarItemClick(null);
			setRightBarItemClickParams(null);
		}

	}

	@Override
	public void onLowMemory() {
		// Clears the tab stacks through onDestroy before the framework's own low-memory handling.
		onDestroy();
		super.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		// The tab stacks exist only once init has run, which it has not while the archive is unpacked.
		if (mTabFragmentStack != null) {
			mHomeTabFragments.clear();
			mHomeTabFragments = null;
			mInfoTabFragments.clear();
			mInfoTabFragments = null;
			mFeedbackTabFragments.clear();
			mFeedbackTabFragments = null;
			mTabFragmentStack.clear();
			mTabFragmentStack = null;
			mTabFragmentLayouts.clear();
			mTabFragmentLayouts = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		/*
		 * Commit the cache
		 */
		if (mCacheManager != null) {
			// Writes cache entries to the plist file so they persist across restarts.
			mCacheManager.writeCacheToPlist();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {

		//commit(or update) cachemanagers entries while stopping the activity
		if (mCacheManager != null) {
			mCacheManager.writeCacheToPlist();
		}

		super.onStop();
	}

	/**
	 * Tab 0 lives in the fragmentstore container; the other three containers are hidden.
	 */
	public void onHomeClick(View v) {
		final int previousTab = mActiveTab;
		mActiveTab = 0;
		if (previousTab != mActiveTab) {
			attachRightViewsToFragmentManager(previousTab);
		}
		mFragmentStore.setVisibility(View.VISIBLE);
		mInfoTab.setVisibility(View.GONE);
		mFeedbackTab.setVisibility(View.GONE);
		mImpressumTab.setVisibility(View.GONE);

		toggleButtons(mHomeLayout);
		// Reloads the title and the right button from the home tab's top fragment.
		setNavbarButtons();

		if(infoTextView != null) {
			infoTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The info tab is the only tab that shows the app version text.
	 */
	public void onInfoClick(View v) {
		final int previousTab = mActiveTab;
		mActiveTab = 1;
		if (previousTab != mActiveTab) {
			attachRightViewsToFragmentManager(previousTab);
		}

		mFragmentStore.setVisibility(View.GONE);
		mInfoTab.setVisibility(View.VISIBLE);
		mFeedbackTab.setVisibility(View.GONE);
		mImpressumTab.setVisibility(View.GONE);

		toggleButtons(mInfoLayout);
		setNavbarButtons();

		if(infoTextView != null) {
			infoTextView.setVisibility(View.VISIBLE);
		}
	}

	public void onFeedbackClick(View v) {
		final int previousTab = mActiveTab;
		mActiveTab = 2;
		if (previousTab != mActiveTab) {
			attachRightViewsToFragmentManager(previousTab);
		}
		mFragmentStore.setVisibility(View.GONE);
		mInfoTab.setVisibility(View.GONE);
		mFeedbackTab.setVisibility(View.VISIBLE);
		mImpressumTab.setVisibility(View.GONE);

		toggleButtons(mFeedbackLayout);
		setNavbarButtons();

		if(infoTextView != null) {
			infoTextView.setVisibility(View.INVISIBLE);
		}
	}

	public void onImpressumClick(View v) {
		final int previousTab = mActiveTab;
		mActiveTab = 3;
		if (previousTab != mActiveTab) {
			attachRightViewsToFragmentManager(previousTab);
		}
		mFragmentStore.setVisibility(View.GONE);
		mInfoTab.setVisibility(View.GONE);
		mFeedbackTab.setVisibility(View.GONE);
		mImpressumTab.setVisibility(View.VISIBLE);

		toggleButtons(mImpressumLayout);
		setNavbarButtons();

		if(infoTextView != null) {
			infoTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called with the old index on each real tab change; its body is empty, so a switch changes
	 * only visibility.
	 */
	private void attachRightViewsToFragmentManager(int previousTab) {
	}

	/**
	 * Clears the selected state on all four tab buttons, so only the tapped one ends up
	 * highlighted.
	 */
	private void toggleButtons(LinearLayout selectedLayout) {
		mHomeLayout.setSelected(false);
		mInfoLayout.setSelected(false);
		mFeedbackLayout.setSelected(false);
		mImpressumLayout.setSelected(false);

		selectedLayout.setSelected(true);
	}

	/**
	 * setRightBarItemText also resets the click type through setRightBarButtonContent, so title,
	 * label and parameters all follow the new top fragment.
	 */
	private void setNavbarButtons() {
		changeNavigationBarTitle(null);
		setRightBarItemText(null);
		setRightBarItemClickParams(null);
	}

	// /********************** NavbarInterfaceImplementation **********************/

	@Override
	public void onNavigationBarLeftClick(View v) {
		onBackPressed();
	}

	@Override
	public void onNavigationBarRightClick(View v) {
		if (mActiveRightClick == null) {
			setRightBarItemClick(null);
		}
		// The dispatch reads the type that setRightBarItemClick copied from the top fragment.
		switch (mActiveRightClick) {
			case DISMISSMODALVIEW:
				finish();
				break;
			case OPENWEBSITE:
			    String url = mActiveRightClickParameters.get(URL);
                if(!url.contains("file://") && !url.contains("https://")){
                    url = mUrlWrapper.getAbsolutUrlFromRelative(url, mTabFragmentStack.get(mActiveTab).peek().getUrl());
                }
                websiteListener_openLink("", url);
				break;
			case REFRESH:
				mTabFragmentStack.get(mActiveTab).peek().refreshView();
				break;
			case MENU:
				// Keeps only the parameter keys that equal a MENUTYPES name and uses their values
				// as item labels. For example, {email: "Mail", foo: "x"} gives one item, "Mail";
				// with no matching key, no dialog opens.
				final Map<String, String> myParams = mActiveRightClickParameters;
				final ArrayList<String> keyList = new ArrayList<>();
				final ArrayList<String> valueList = new ArrayList<>();
				for (String key : myParams.keySet()) {
					boolean contains = false;
					MENUTYPES[] possibleTypes = MENUTYPES.values();
					for (MENUTYPES type : possibleTypes) {
						if (type.name().equals(key)) {
							contains = true;
							break;
						}
					}
					if (contains) {
						keyList.add(key);
						valueList.add(myParams.get(key));
					}
				}
				if (keyList.size() == 0) {
					return;
				}

				String[] keyArray = new String[keyList.size()];
				String[] valueArray = new String[valueList.size()];
				final String[] keys = keyList.toArray(keyArray);
				final String[] values = valueList.toArray(valueArray);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("");
				builder.setItems(values, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes both arrays, which were filled in the same order.
						if (keys[which].equals(MENUTYPES.facebook.name())) {
							// the facebook entry does nothing
						} else if (keys[which].equals(MENUTYPES.email.name())) {
							// The item's label becomes the title of the share chooser.
							sharePerMail(values[which]);
						} else if (keys[which].equals(MENUTYPES.addContact.name())) {
							addContact();
						} else {
							Toast.makeText(CheminfoActivity.this, "Not yet supported", Toast.LENGTH_LONG).show();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				break;

			default:
				break;
		}
	}

	// /********************** Sharing methods **********************/
	protected void addContact() {

		// Opens the platform's new-contact screen with fixed name, company and phone; nothing
		// happens if no app handles the intent.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, getString(R.string.contact_name));
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, getString(R.string.contact_name));
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+41440000000");
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
				ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	protected void sharePerMail(String title) {
		// The share fields come from the top fragment of the active tab; a null map means that
		// page offers nothing to share.
		Map<String, String>myParams = mTabFragmentStack.get(mActiveTab).peek().getShareInformations();
		if (myParams == null) {
			return;
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");

		// Add data to the intent, the receiving app will decide
		// what to do with it.
		Uri uri = null;
		if (myParams.containsKey(FBSHARETITLE) && myParams.get(FBSHARETITLE) != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					myParams.get(FBSHARETITLE));
		}

		// The body is the detail text followed by a space and the link; a link without detail text
		// is left out of the body.
		if (myParams.get(FBSHAREDETAILTEXT) != null && !myParams.get(FBSHAREDETAILTEXT).equals(
				"")) {
			if (myParams.get(FBSHARELINK) != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						myParams.get(FBSHAREDETAILTEXT) + " " + myParams.get(FBSHARELINK));
			} else {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					myParams.get(FBSHAREDETAILTEXT));
			}
			}

		if (myParams.containsKey(FBSHAREIMAGE) && myParams.get(FBSHAREIMAGE) != null) {
			File image = mUrlWrapper.getLocalFile(myParams.get(FBSHAREIMAGE));
			if (image != null) {
				if (image.exists()) {
					// The authority must match the FileProvider declared for the app, or
					// getUriForFile throws.
					uri = FileProvider.getUriForFile(this, "ch.tortanix.infoapp.provider", image);
				}
				if (uri != null) {
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				}
			}
		}

		// Replaces text/plain so that the chooser offers mail apps.
		emailIntent.setType("message/rfc822");

		try {
			startActivity(Intent.createChooser(emailIntent, title));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.no_mail_client_installed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Forwards to postOnFacebook, which shares plain text through the system share sheet.
	 */
	protected void shareOnFacebook() {
		postOnFacebook();
	}

	private void postOnFacebook() {
		Log.d(TAG, "postOnFacebook");
		Map<String,String> myParams = mTabFragmentStack.get(mActiveTab).peek().getShareInformations();
		if (myParams == null) {
			return;
		}
		Log.d(TAG, "FaceBookShareLink: " + myParams.get(FBSHARELINK));
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The text is built as "\n" + detail + "\n" + link; with detail "A" and link "L" it is
		// "\nA\nL", and with neither it is empty.
		String detailText = "";
		if (myParams.containsKey(FBSHAREDETAILTEXT) && myParams.get(FBSHAREDETAILTEXT) != null) {
			detailText = "\n" + myParams.get(FBSHAREDETAILTEXT);
		}
		if (myParams.containsKey(FBSHARETITLE) && myParams.get(FBSHARETITLE) != null) {
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					myParams.get(FBSHARETITLE));
		}
		if (myParams.containsKey(FBSHARELINK) && myParams.get(FBSHARELINK) != null) {
			detailText = detailText + "\n" + myParams.get(FBSHARELINK);
		}
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, detailText);
		shareIntent.setType("text/plain");
		startActivity(shareIntent);
	}

	// /********************** WebsiteListener **********************/

	/**
	 * Implements the method of the WebsiteListener interface. Handles dial, external, push, modal and mail links.
	 */
	@Override
	public void websiteListener_openLink(String linkText, final String url) {
		Log.d(TAG, "Activity: websiteListener_openLink url: " + url);
		try {
			Uri uri = Uri.parse(url);
			// A URL without a scheme makes getScheme return null, so equals throws; the catch
			// below lets such links go on to the scheme checks.
			if (uri.getScheme().equals("ch.tortanix.js.event")) {
				return;
			} else if ("tel".equals(uri.getScheme())) {
				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(callIntent);
				} catch (ActivityNotFoundException activityException) {}
				return;
			}
		} catch (NullPointerException e) {
			//if the link has no scheme, continue with the checks below
		}
		// These scheme strings come from resources and are matched as substrings, not as URI
		// schemes.
		String externalScheme = getString(R.string.external_scheme);
		String pushScheme = getString(R.string.push_scheme);
		String modalScheme = getString(R.string.modal_scheme);
		String mailScheme = getString(R.string.mail_scheme);
		//if this is link for an external intent
		if (url.contains(externalScheme)) {
			// Display a standard URI
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(externalScheme,
					"http:"))));
			//if this is link for a new fragment
		} else if (url.contains(pushScheme)) {
			String implUrl = url.replace(pushScheme, "");
			// Pages whose path contains notfall.html or /notfall get NotfallSiteFragment; all
			// other pages get a plain WebSiteFragment.
			if (implUrl.contains("notfall.html") || implUrl.contains("/notfall")) {
				mTabFragmentStack.get(mActiveTab).push(NotfallSiteFragment.newInstance(implUrl, mUrlWrapper, this));
			} else {
				mTabFragmentStack.get(mActiveTab).push(WebSiteFragment.newInstance(implUrl, mUrlWrapper, this));
			}
			mFt = mFm.beginTransaction();

			mFt.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);

			// The new fragment is added over the one below, which stays attached, so onBackPressed
			// only needs to remove the top.
			mFt.add(mTabFragmentLayouts.get(mActiveTab), mTabFragmentStack.get(mActiveTab).peek()).commit();
			//if this is link for MODAL activity
		} else if (url.contains(modalScheme)) {
			String implUrl = url.replace(modalScheme, "");
			// Starts a new instance of this activity, which hides the tab bar and shows only
			// implUrl (see init).
			Intent intent = new Intent(this, CheminfoActivity.class);
			intent.putExtra(ISMODAL, true);
			intent.putExtra(URL, implUrl);
			startActivity(intent);
			//if this is link for send email
		} else if (url.contains(mailScheme)) {
			Log.d(TAG, "Send email! ");
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			String implUrl = url.replace(mailScheme, "");
			// Keeps the text after the first "?"; with no "?", indexOf returns -1, so the whole
			// remainder is parsed as the query.
			implUrl = implUrl.substring(implUrl.indexOf("?") + 1, implUrl.length());
			String[] parsedUri = implUrl.split("&");
			String subjectValue = null;
			String toValue = null;
			for (String param : parsedUri) {
				// Each parameter has the form key=value; one without a value is skipped. The "to"
				// key (constant TO) fills the recipient, and "subject" fills the subject. Only %20
				// is decoded, so "subject=Hello%20World" gives "Hello World".
				String[] pairs = param.split("=");
				if (pairs.length < 2) {
					continue;
				}
				if (pairs[0].equals(TO)) {
					toValue = pairs[1];
				} else if (pairs[0].equals(SUBJECT)) {
					subjectValue = pairs[1].replaceAll("%20", " ");
				}
			}
			Log.d(TAG, "To: " + toValue + " and subject: " + subjectValue + "; url is: " + implUrl);
			intent.setType("text/plain");
			if (toValue != null) {
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toValue});
			}
			if (subjectValue != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subjectValue);
			}
			// The send action goes through a chooser; the recipient and subject are set only when
			// they were found.
			startActivity(Intent.createChooser(intent, "Send mail..."));
		}

	}

	// /********************** Helper **********************/

	private boolean copyAssets(String assetDir, String targetDir) {

		try {
			InputStream ins = getAssets().open("website.zip");
			OutputStream outs = new FileOutputStream(targetDir + "website.zip");

			Log.d(TAG, "copy file from: " + "website" + ".zip" + " to " + targetDir + "website.zip");
			copyFile(ins, outs);
			ins.close();
			outs.flush();
			outs.close();
			return true;
		} catch (Exception e1) {
			// Any failure, whether opening the asset or writing the target, marks HASSDCARD as
			// true and returns false, so the caller tries the other storage.
			mPrefs.edit().putBoolean(HASSDCARD, true).commit();
			Log.e("TAG", "copyAssets" + e1.getMessage());
			return false;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	@Override
	public void changeNavigationBarTitle(final String title) {
		// Need to be done on UI Thread, given that a third party my call this
		// one
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.d(TAG, "Title: " + mTabFragmentStack.get(mActiveTab).peek().getTitle());

				if (mTabFragmentStack.get(mActiveTab).peek().getTitle() != null && !mTabFragmentStack.get(
						mActiveTab).peek().getTitle().equals(navigationBar.getMiddleText())) {
					navigationBar.fadeMiddleTextOut();
					if (title != null && !title.equals("")) {
						mTabFragmentStack.get(mActiveTab).peek().setTitle(title);
					} else {
						Log.d(TAG, "Title2: " + mTabFragmentStack.get(mActiveTab).peek().getTitle());
						navigationBar.setMiddleText(mTabFragmentStack.get(mActiveTab).peek().getTitle());
					}
					navigationBar.fadeMiddleTextIn();
				}
				setLeftNavButton(mTabFragmentStack.get(mActiveTab));
			}
		});
	}

	@Override
	public void setRightBarItemText(String text) {
		// The text argument is not used; the button content comes from the top fragment.
		setRightBarButtonContent(mTabFragmentStack.get(mActiveTab).peek());
	}

	protected void setRightBarButtonContent(final BaseFragment fragObj) {
		setRightBarItemClick(null);

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				String title = fragObj.getRightBBTitle();
				if (fragObj.getRightBBType() != null && Arrays.asList(RIGHTBARCLICK.values()).contains(
						fragObj.getRightBBType())) {
					if (title != null && !title.equals("")) {
						if (title.contains("image:")) {
							title = title.replace("image:", "");
							String imgPath = mUrlWrapper.getRemoteAssetUrlFromRelative(title,
									fragObj.getUrl());
							imgPath = mUrlWrapper.getLocalAbsolutPath(imgPath);
							imgPath = imgPath.substring(0, imgPath.lastIndexOf(".")) +
									"@2x" + imgPath.substring(imgPath.lastIndexOf("."));
							navigationBar.setRightNewImage(imgPath);
							navigationBar.fadeRightButtonIn();
						} else {
							navigationBar.setRightNewText(title);
							navigationBar.fadeRightButtonIn();
						}
					} else {
						navigationBar.fadeRightButtonOut();
						navigationBar.hideRightButton();
					}

				} else {
					navigationBar.fadeRightButtonOut();
					navigationBar.hideRightButton();
				}
			}
		});
	}

	@Override
	public void setRightBarItemClick(RIGHTBARCLICK which) {
		// The argument is not used; the type always comes from the top fragment of the active tab.
		mActiveRightClick = mTabFragmentStack.get(mActiveTab).peek().getRightBBType();
	}

	@Override
	public void hideRightBarItem() {
		navigationBar.hideRightButton();
	}

	@Override
	public void setRightBarItemClickParams(Map<String, String> params) {
		// The argument is not used; the parameters always come from the top fragment of the active
		// tab.
		mActiveRightClickParameters = mTabFragmentStack.get(mActiveTab).peek().getRightBBParams();
	}


	/**
	 * A back button appears only when the stack holds more than the tab's root fragment.
	 */
	private void setLeftNavButton(Stack<BaseFragment> tabStack) {
		if (tabStack.size() > 1) {
			navigationBar.setLeftNewText(R.string.back);
			navigationBar.fadeLeftButtonIn();
		} else {
			navigationBar.fadeLeftButtonOut();
			navigationBar.hideLeftButton();
		}
	}


	/**
	 * Declared in the same order as the tab indexes 0 to 3.
	 */
	private enum TAB {
		HOMETAB, INFOTAB, FEEDBACKTAB, IMPRESSUMTAB
	}

	/**
	 * Keys looked up in the map returned by getShareInformations of the top fragment.
	 */
	private static final String FBSHARETITLE = "fbShareTitle";

	private static final String FBSHAREDETAILTEXT = "fbShareDetailText";

	private static final String FBSHARELINK = "fbShareLink";

	private static final String FBSHAREIMAGE = "fbShareImage";

	/**
	 * Query keys read from mail-scheme links in websiteListener_openLink.
	 */
	private static final String TO = "to";

	private static final String SUBJECT = "subject";

}
