package ch.solvefen.app.util.wglibrary.html;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps the remote site to its local mirror and back. The mirror keeps the remote layout below the
 * local base path, host folder included: "http://host/de/page.html" is stored as
 * localBasePath + "host/de/page.html".
 */
public class URLWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A scheme such as "push:" in front of a link that is not itself "scheme://...". */
	private static final Pattern SCHEME_PREFIX = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*:)(.*)$", Pattern.DOTALL);

	private final String mRemoteBaseUrl;
	private final String mLocalBasePath;

	public URLWrapper(String remoteBaseUrl, String localBasePath) {
		mRemoteBaseUrl = remoteBaseUrl;
		mLocalBasePath = localBasePath;
	}

	/**
	 * @return the local mirror file of a remote url
	 */
	public File getLocalFile(String url) {
		return new File(mLocalBasePath, url.substring(url.indexOf("://") + 3));
	}

	public String getLocalAbsolutPath(String url) {
		return getLocalFile(url).getAbsolutePath();
	}

	/**
	 * Turns a "file://" url of the local mirror back into its remote url; other urls stay as they
	 * are.
	 */
	public String getRemoteAddress(String fileUrl) {
		String localBase = new File(mLocalBasePath).getAbsolutePath() + "/";
		int start = fileUrl.indexOf(localBase);
		if (start < 0) {
			return fileUrl;
		}
		return mRemoteBaseUrl.substring(0, mRemoteBaseUrl.indexOf("://") + 3) + fileUrl.substring(start + localBase.length());
	}

	/**
	 * Resolves a link of a page against the page's folder. A scheme in front of a relative link
	 * ("push:page.html") is kept in front of the resolved url.
	 */
	public String getAbsolutUrlFromRelative(String link, String currentUrl) {
		Matcher matcher = SCHEME_PREFIX.matcher(link);
		if (matcher.matches()) {
			if (matcher.group(2).startsWith("//")) {
				return link;
			}
			return matcher.group(1) + getAbsolutUrlFromRelative(matcher.group(2), currentUrl);
		}
		return resolve(link, currentUrl);
	}

	/**
	 * Resolves a src attribute or a preload entry of a page: absolute urls stay, root-relative ones
	 * go to the page's host, others to the page's folder.
	 */
	public String getRemoteAssetUrlFromRelative(String src, String pageUrl) {
		if (src.startsWith("http://") || src.startsWith("https://")) {
			return src;
		}
		return resolve(src, pageUrl);
	}

	/**
	 * Resolves within the mirror's layout, where the host is the first folder, so that links
	 * rewritten for offline use ("../../host/x.js") lead back to the same remote url.
	 */
	private static String resolve(String link, String pageUrl) {
		int hostStart = pageUrl.indexOf("://") + 3;
		String page = pageUrl.substring(hostStart);
		String folder = page.contains("/") ? page.substring(0, page.lastIndexOf('/') + 1) : page + "/";
		String path = (link.startsWith("/") ? folder.substring(0, folder.indexOf('/')) : folder) + link;
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : path.split("/", -1)) {
			if (segment.equals("..")) {
				segments.pollLast();
			} else if (!segment.equals(".")) {
				segments.addLast(segment);
			}
		}
		return pageUrl.substring(0, hostStart) + String.join("/", segments);
	}
}
