/*
 * Shows the locally cached copy of a page in a WebView right away, then revalidates the page and
 * its assets in the background and asks a cache handler to reload once anything new was saved.
 * onPreExecute runs on the UI thread: it resolves the local file from the URL without its query
 * string, loads it and keeps its html. doInBackground downloads the page through the static cache
 * manager of CheminfoActivity and falls back to the kept html for any non-200 result, then fetches
 * the assets. Because AsyncTask calls onCancelled instead of onPostExecute for a cancelled task,
 * refreshNeeded is handled in exactly one of those two callbacks.
 */
package ch.solvefen.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import ch.solvefen.app.activity.CheminfoActivity;
import ch.solvefen.app.util.wglibrary.html.CacheManager;
import ch.solvefen.app.util.wglibrary.html.HtmlDownloader;
import ch.solvefen.app.util.wglibrary.html.URLWrapper;
import ch.solvefen.app.util.wglibrary.html.WebsiteCacheHandler;

import java.io.File;
import java.net.HttpURLConnection;

public class RevalidatingHtmlTask extends AsyncTask<Void, Long, String> {

	private static final String TAG = "RevalidatingHtmlTask";
	private CacheManager mCacheManager;
	private String remoteURL, mLocalPath, mHtmlContent;
	/**
	 * Written by doInBackground and read afterwards on the UI thread by onPostExecute or
	 * onCancelled; it is true once at least one file was replaced on disk.
	 */
	private boolean refreshNeeded;

	private URLWrapper mUrlWrapper;
	private WebsiteCacheHandler mAsyncTaskCacheHandler;
	private Context mContext;
	private WebView webView;

	public RevalidatingHtmlTask(String remoteWebsite, WebView webView, URLWrapper urlWrapper, final WebsiteCacheHandler websiteCacheHandler, CacheManager cacheManager, Context context) {
		remoteURL = remoteWebsite;
		this.webView = webView;
		mUrlWrapper = urlWrapper;
		mAsyncTaskCacheHandler = websiteCacheHandler;
		refreshNeeded = false;
		mCacheManager = cacheManager;
		mContext = context;
	}

	/**
	 * Uses a cache handler that reloads the local website once the cache got updated.
	 */
	public RevalidatingHtmlTask(final String urlPath, final WebView webview, final URLWrapper urlWrapper, CacheManager cacheManager, Context context) {
		// The default handler clears the WebView cache before reloading, so the freshly downloaded
		// local files are read instead of cached copies.
		this(urlPath, webview, urlWrapper, new WebsiteCacheHandler() {
			@Override
			public void cacheUpdated() {
				webview.clearCache(true);
				HtmlDownloader.loadLocalWebsite(urlPath, webview, urlWrapper);
			}
		}, cacheManager, context);
	}

	@Override
	protected void onPreExecute() {
		// The query string is cut off, so "a/page.html?x=1" and "a/page.html" map to the same
		// local file.
		File localFile = mUrlWrapper.getLocalFile(remoteURL.contains("?") ? remoteURL.substring(0, remoteURL.indexOf("?")) : remoteURL);
		
		mLocalPath = localFile.getAbsolutePath();
		// Showing the stale copy first means the user sees content while the network runs; an
		// empty string comes back when no local copy exists yet.
		mHtmlContent = HtmlDownloader.loadLocalWebsite(remoteURL, webView, mUrlWrapper);

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		refreshNeeded = false;

		String htmlContent = "";

		// Checked before any network work, so a task cancelled before it starts makes no request.
		if (isCancelled())
			return null;

		// A 304, any other status or the 0 returned on an exception all keep the html read in
		// onPreExecute, so assets are still scanned from the cached page.
		if (HtmlDownloader.downloadAnyFile(remoteURL, mLocalPath, CheminfoActivity.mCacheManager) == HttpURLConnection.HTTP_OK) {
			htmlContent = HtmlDownloader.readHtmlAndChangeAbsolutLinks(remoteURL, mLocalPath);
			refreshNeeded = true;
		} else {
			htmlContent = mHtmlContent;
		}

		if (isCancelled()) {
			return null;
		}

		// The current flag is passed in and only ever turned on, so a page downloaded above stays
		// marked as refreshed even if every asset was unchanged.
		refreshNeeded = HtmlDownloader.downloadWebsiteAssets(htmlContent, remoteURL, mUrlWrapper, mAsyncTaskCacheHandler, refreshNeeded, CheminfoActivity.mCacheManager, this);

		if (isCancelled()) {
			return null;
		}

		return htmlContent;
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "RevalidatingTask is Cancelled for URL: " + remoteURL);

		// The stored validators under remoteURL are cleared because a partial update may be on
		// disk; with both entries null the next download sends no conditional headers and fetches
		// the page in full.
		if (refreshNeeded) {
			CheminfoActivity.mCacheManager.setETagString(remoteURL, null);
			CheminfoActivity.mCacheManager.setModifiedString(remoteURL, null);
		}
		super.onCancelled();
	}

	/**
	 * isExecuted on UIThread and can update the UI!!
	 */
	@Override
	protected void onPostExecute(String result) {
		// cache got updated by this task!
		// main activity should be informed about this get the new html!
		if (refreshNeeded) {
			Log.d(TAG, "refresh NEEEEEEDED!!!!!!");

			if (mAsyncTaskCacheHandler != null)
				mAsyncTaskCacheHandler.cacheUpdated();
			else
				Log.e("App", "mAsyncTaskCacheHandler IS NULL");
		}

		super.onPostExecute(result);
	}
}
