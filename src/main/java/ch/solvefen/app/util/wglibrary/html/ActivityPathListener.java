/*
 * Declares callbacks that supply a local base path and a remote base URL.
 */
package ch.solvefen.app.util.wglibrary.html;

public interface ActivityPathListener {

	public abstract String getLocalBasePath();

	public abstract String getRemoteBaseUrl();

}
