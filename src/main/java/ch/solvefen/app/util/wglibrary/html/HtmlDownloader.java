/*
 * Static helpers that mirror a remote page and the files it references into local files, so the
 * page can be shown offline in a WebView. downloadAnyFile fetches one URL into a local path. It
 * sends conditional headers from a CacheManager, follows redirects by calling itself, and returns
 * the HTTP status, or 0 after an exception. downloadWebsiteAssets scans html for src attributes
 * and downloads each target, plus every entry of a listed preload.json.
 * readHtmlAndChangeAbsolutLinks turns absolute src links into chains of "../" and writes the
 * result back to disk. loadLocalWebsite displays the local copy and returns its text.
 */
package ch.solvefen.app.util.wglibrary.html;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class HtmlDownloader {

	private static final String TAG = "HtmlDownloader";
	private static final boolean D = true;

	public static final int TAKELOCALANDREFRESHASYNC = 1;

	private String mUrlPath;
	private ProgressDialog mDialog;
	private WebView mWebview;

	private Queue<Thread> mThreadQueue = new LinkedBlockingQueue<Thread>();

	/**
	 * An asset whose src contains this name is also read as a JSON array of further files to
	 * download.
	 */
	private static String mPreloadFileName = "preload.json";
	private static final int CONNECTIONTIMEOUT = 0;
	private static final int READTIMEOUT = 0;

	private CacheManager mCacheManager;
	private URLWrapper mUrlWrapper;
	private String mLocalPath;

	private String mUpdateString;

	private WebsiteCacheHandler mCacheHandler;
	private Context mContext;

	private HtmlDownloaderContainerListener mContainerListener;

	private String mHtmlContent;

	private boolean refreshNeeded;

	/**
	 * Returns "" when the file does not exist, and whatever was read so far when an IOException
	 * occurs.
	 */
	public static String readHtmlToString(String remoteWebsite, String localPath) {
		File localFile = new File(localPath);
		if (localFile.exists()) {
			String htmlContent = "";
			try {
				FileInputStream fstream = new FileInputStream(localFile);

				BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));

				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line breaks, so each line gets its break back; scripts need them.
					htmlContent += line + "\n";
				}
				reader.close();

				return htmlContent;
			} catch (IOException e) {
				return htmlContent;
			}
		} else {
			return "";
		}
	}

	public static String readHtmlAndChangeAbsolutLinks(String remoteWebsite, String localPath) {
		String htmlString = readHtmlToString(remoteWebsite, localPath);
		htmlString = checkForAbsoluteLinks(htmlString, remoteWebsite, localPath);
		return htmlString;
	}

	private static String checkForAbsoluteLinks(String htmlContent, String remoteWebsite, String localPath) {
		String srcQuote =  "src=\"";

		boolean htmlStringChanged = false;

		if (htmlContent.contains(srcQuote + "http://") || htmlContent.contains(srcQuote + "https://") || htmlContent.contains("src='http://") || htmlContent.contains("src='https://")) {
			Log.e(TAG, "checkForAbsoluteLinks ABSOLUT LINK FOUND!" + htmlContent);
			String[] array = remoteWebsite.split("/");
			int i = array.length;
			for (String s : array) {
				if (s.equals("..")) {
					i = i - 2;
				}
			}

			String replaceString = srcQuote;
			for (int x = 0; x < i - 3; x++) {
				replaceString += "../";
			}

			htmlContent = htmlContent.replaceAll(srcQuote + "http://", replaceString);
			htmlContent = htmlContent.replaceAll(srcQuote + "https://", replaceString);
			// Single-quoted links keep their single quote.
			htmlContent = htmlContent.replaceAll("src='http://", replaceString.replace('"', '\''));
			htmlContent = htmlContent.replaceAll("src='https://", replaceString.replace('"', '\''));
			htmlStringChanged = true;
		}

		// Root-relative links carry no host part, so one step fewer is used: with the six parts
		// above, src="/img/x.png" becomes src="../../img/x.png". Only double-quoted links are
		// handled here, and links already rewritten above no longer start with "/".
		if (htmlContent.contains(srcQuote+"/")) {
			String[] array = remoteWebsite.split("/");
			int i = array.length;
			for (String s : array) {
				if (s.equals("..")) {
					i = i - 2;
				}
			}

			String replaceString = srcQuote;
			for (int x = 0; x < i - 4; x++) {
				replaceString += "../";
			}

			htmlContent = htmlContent.replaceAll(srcQuote+"/", replaceString);
			htmlStringChanged = true;
		}

		// make it possible to load local offline file
		if (htmlStringChanged) {
			Log.d(TAG, "ABSOLUT LINK FOUND!" + htmlContent);
			// save it to local file as well!

			File localFile = new File(localPath);

			try {
				FileWriter fstream = new FileWriter(localFile);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(htmlContent);

				// Close the output stream
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return htmlContent;
	}

	/**
	 * Drops everything from the first "?", for example "p.html?id=2" becomes "p.html".
	 */
	private static String getPureUrl(String remoteWebsite) {
		return remoteWebsite.contains("?") ? remoteWebsite.substring(0, remoteWebsite.indexOf("?")) : remoteWebsite;
	}

	public static String loadLocalWebsite(String remoteWebsite, WebView webView, URLWrapper urlWrapper) {
		return loadLocalWebsite(remoteWebsite, webView, urlWrapper, null);
	}

	/**
	 * Returns "" and loads nothing when no local copy exists. The title is handed to the listener
	 * only when both title tags are present.
	 */
	public static String loadLocalWebsite(String remoteWebsite, WebView webView, URLWrapper urlWrapper, HtmlDownloaderContainerListener htmlDownloaderContainerListener) {
		String localWebsite = urlWrapper.getLocalFile(getPureUrl(remoteWebsite)).getAbsolutePath();
		File file = new File(localWebsite);
		String htmlContentToReturn = "";
		if (file.exists()) {
			webView.loadUrl("file://" + urlWrapper.getLocalFile(remoteWebsite).getAbsolutePath());
			// The javascript: URL calls a function named androidCall that the loaded page is
			// expected to define.
			webView.loadUrl("javascript:androidCall()");

			htmlContentToReturn = readHtmlToString(remoteWebsite, localWebsite);
			if (htmlDownloaderContainerListener != null && htmlContentToReturn.contains("<title>") && htmlContentToReturn.contains("</title>")) {
				// The offset 7 is the length of "<title>", so "<title>Acids</title>" yields
				// "Acids".
				String title = htmlContentToReturn.substring(htmlContentToReturn.indexOf("<title>") + 7, htmlContentToReturn.indexOf("</title>"));
				htmlDownloaderContainerListener.setTitle(title);
			}
		} else {
			Log.e("App", "no local content available yet for: " + remoteWebsite);
			htmlContentToReturn = "";
		}
		return htmlContentToReturn;
	}

	public static int downloadAnyFile(String urlPath, String localPath) {
		return downloadAnyFile(urlPath, localPath, null);
	}

	/**
	 * Returns 200 only after the body has been saved and moved into place. A 304 or any other
	 * status is returned without touching the local file, and 0 is returned after any exception,
	 * which no caller can mistake for an HTTP status.
	 */
	public static int downloadAnyFile(String urlPath, String localPath, CacheManager cacheManager) {
		urlPath = urlPath.replace("e//i", "e/i");
		File htmlFile = new File(localPath);

		// These static setters change redirect handling for every HttpURLConnection in the
		// process, not only this one.
		HttpURLConnection.setFollowRedirects(true);
		HttpsURLConnection.setFollowRedirects(true);

		try {
			URL url = new URL(urlPath);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setInstanceFollowRedirects(true);
			String identifierString = url.getProtocol() + "://" + url.getHost() + url.getFile();

			// send conditional request headers for already cached files
			if (htmlFile.exists() && cacheManager != null) {
				if (cacheManager.getModifiedString(identifierString) != null)
					con.addRequestProperty("If-Modified-Since", cacheManager.getModifiedString(identifierString));

				if (cacheManager.getETagString(identifierString) != null)
					con.addRequestProperty("If-None-Match", cacheManager.getETagString(identifierString));
			}

			if (url.getPath().contains(".png"))
				con.setRequestProperty("Content-Type", "image/png");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.connect();
			// getResponseCode performs the request if it has not been sent yet.
			switch (con.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				break;
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_SEE_OTHER:
				// A response without a Location header makes the recursive call fail in new URL,
				// and that call then returns 0.
				String location = con.getHeaderField("Location");
				con.disconnect();
				return HtmlDownloader.downloadAnyFile(location, localPath, cacheManager);
			// On 304 the local file is kept, and the validators are refreshed from whatever the
			// server sent back.
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				if (D)
					Log.d(TAG, "File not modified");

				if (cacheManager != null) {
					if (con.getHeaderField("Last-Modified") != null)
						cacheManager.setModifiedString(identifierString, con.getHeaderField("Last-Modified"));

					if (con.getHeaderField("Etag") != null)
						cacheManager.setETagString(identifierString, con.getHeaderField("Etag"));
				}
				return con.getResponseCode();
			default:
				return con.getResponseCode();
			}

			// The download goes to a part file that replaces the html file only once complete, so
			// a broken connection leaves the old copy; for a first download the parent folders are
			// created.
			File partFile = new File(localPath + ".part");
			if (!htmlFile.exists()) {
				Log.e("APP", "htmlfile >" + htmlFile.getPath() + "< does not exist at localPath:" + localPath);
				htmlFile.getParentFile().mkdirs();
			}

			// false truncates any leftover part file from an earlier, broken download.
			FileOutputStream fstream = new FileOutputStream(partFile, false);
			byte[] data = new byte[1024];

			InputStream inputStream = con.getInputStream();

			BufferedInputStream in = new BufferedInputStream(inputStream);
			int count = 0;
			while ((count = in.read(data)) != -1) {
				fstream.write(data, 0, count);
			}

			in.close();
			inputStream.close();
			fstream.close();
			partFile.renameTo(htmlFile);

			// Validators are stored only after the file is complete, so a failed download never
			// pairs new validators with old content.
			if (cacheManager != null) {
				if (con.getHeaderField("Last-Modified") != null)
					cacheManager.setModifiedString(identifierString, con.getHeaderField("Last-Modified"));

				if (con.getHeaderField("Etag") != null)
					cacheManager.setETagString(identifierString, con.getHeaderField("Etag"));
			}
			return HttpURLConnection.HTTP_OK;
		} catch (ConnectException e) {
			Log.e(TAG, "downloadAnyFile urlPath: " + urlPath + " localPath: " + localPath + " exception: " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "downloadAnyFile urlPath: " + urlPath + " localPath: " + localPath + " exception: " + e);
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "downloadAnyFile urlPath: " + urlPath + " localPath: " + localPath + " exception: " + e);
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns the incoming flag, turned on when any asset or preload entry answered 200.
	 * Cancellation is checked before and after each asset download and ends the scan early,
	 * returning the flag as it stands.
	 */
	public static boolean downloadWebsiteAssets(String htmlContent, String remoteWebsite, URLWrapper urlWrapper, WebsiteCacheHandler websiteCacheHandler, boolean refreshNeeded, CacheManager cacheManager, AsyncTask<?, ?, ?> asyncTask) {

		List<String> remoteWebsiteAssets = getAllFilesFromHtml(htmlContent);

		for (String stringWithAsset : remoteWebsiteAssets) {
			if (asyncTask.isCancelled())
				return refreshNeeded;

			String remoteAssetUrlFromRelative = urlWrapper.getRemoteAssetUrlFromRelative(stringWithAsset, remoteWebsite);
			File assetFile = urlWrapper.getLocalFile(remoteAssetUrlFromRelative);
			if (HtmlDownloader.downloadAnyFile(remoteAssetUrlFromRelative, assetFile.getAbsolutePath(), cacheManager) == HttpURLConnection.HTTP_OK) {
				refreshNeeded = true;
			}

			if (asyncTask.isCancelled())
				return refreshNeeded;

			// Matched by substring, so any src containing the name counts. The local copy is read
			// even after a 304, so the listed files are revalidated on every run.
			if (stringWithAsset.contains(mPreloadFileName)) {

				File file = urlWrapper.getLocalFile(remoteAssetUrlFromRelative);

				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				// preload file not available locally, nothing to read
				if (inputStream == null)
					continue;

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder builder = new StringBuilder();
				String line;

				try {
					while ((line = reader.readLine()) != null) {
						// Lines are joined without breaks, which JSON parsing does not need.
						builder.append(line);
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// read json array preload.json
				try {
					// Each element is resolved against the page URL like any src link. Entries are
					// downloaded but not scanned again for further preload files. Invalid JSON is
					// only printed, and the remaining assets still follow.
					JSONArray jsonArray = new JSONArray(builder.toString());

					for (int i = 0; i < jsonArray.length(); i++) {
						String remotePreloadUrl = urlWrapper.getRemoteAssetUrlFromRelative(jsonArray.getString(i), remoteWebsite);
						File localFile = urlWrapper.getLocalFile(remotePreloadUrl);

						if (HtmlDownloader.downloadAnyFile(remotePreloadUrl, localFile.getAbsolutePath(), cacheManager) == HttpURLConnection.HTTP_OK) {
							refreshNeeded = true;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return refreshNeeded;
	}

	/**
	 * Collects the text between src=" and the next double quote, then between src=' and the next
	 * single quote, for example `<img src="a.png">` gives "a.png". Matches inside longer attribute
	 * names such as data-src count as well. A link with no closing quote is skipped. Duplicates
	 * are kept, so an asset referenced twice is requested twice.
	 */
	private static List<String> getAllFilesFromHtml(String htmlTextContent) {
		List<String> stringsFileList = new ArrayList<String>();
		String srcQuote = "src=\"";
		int lastFoundIndex = 0;

		while ((lastFoundIndex = htmlTextContent.indexOf(srcQuote, lastFoundIndex)) > -1) {
			int nextIndex = htmlTextContent.indexOf("\"", lastFoundIndex + srcQuote.length());
			if (nextIndex > -1) {
				String link = htmlTextContent.substring(lastFoundIndex + srcQuote.length(), nextIndex);
				Log.d(TAG, "src Link is: " + link);
				stringsFileList.add(link);
			}
			// Moving one character past the match start is enough, because the next indexOf finds
			// the following occurrence of the marker.
			lastFoundIndex += 1;
		}

		srcQuote = "src='";
		lastFoundIndex = 0;
		while ((lastFoundIndex = htmlTextContent.indexOf(srcQuote, lastFoundIndex)) > -1) {
			int nextIndex = htmlTextContent.indexOf("'", lastFoundIndex + srcQuote.length());
			if (nextIndex > -1) {
				String link = htmlTextContent.substring(lastFoundIndex + srcQuote.length(), nextIndex);
				Log.d(TAG, "src Link is: " + link);
				stringsFileList.add(link);
			}
			lastFoundIndex += 1;
		}
		return stringsFileList;
	}

	private Message generateCacheGotUpdatedMessage() {
		Message message = Message.obtain();
		message.what = 0;
		return message;
	}

	/**
	 * loadLocalWebsite passes it the text of the local page's title element.
	 */
	public interface HtmlDownloaderContainerListener {
		public void setTitle(String title);

	}
}
