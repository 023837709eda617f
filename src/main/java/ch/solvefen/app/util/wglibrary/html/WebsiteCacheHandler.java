package ch.solvefen.app.util.wglibrary.html;

/**
 * Told when a revalidation has written new files into the local copy of a website.
 */
public interface WebsiteCacheHandler {
	public void cacheUpdated();
}
