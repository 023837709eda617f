package ch.solvefen.app;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.solvefen.app.util.wglibrary.html.URLWrapper;

/**
 * We need a custom WebViewClient for every WebView which shows a site. Therefore this WebViewClient is inheriting
 * from WebViewClient.
 */
public class WebClient extends WebViewClient
{
    public interface WebClientListener
    {
        void webClientListener_openLink( String urlToOpen );
    }

    /** TAG for debugging */
    private static final String TAG = "TOX_WebViewClient";
    /** Listener for override loading so we can display more actions */
    private WebClientListener webClientListener;
    /** Reference on base url, which we need to check if we got redirected to an internal or external page */
    private String initialUrl = null;
    private URLWrapper mUrlWrapper = null;

    /**
     * Constructor
     * @param listener listener for opening pages in another page
     * @param initialUrl url to check if load should be overridden
     */
    public WebClient( WebClientListener listener, String initialUrl, URLWrapper urlWrapper )
    {
        this.webClientListener = listener;
        this.initialUrl = initialUrl;
        this.mUrlWrapper = urlWrapper;
    }

    /**
     * Overload for the LOLLIPOP-and-later callback; both overloads end in the String version
     * below.
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    protected boolean shouldOverrideLoading( WebView webView, Uri uri )
    {
        return shouldOverrideLoading( webView, uri.toString() );
    }

    /**
     * Returns true when the link goes to the listener instead of loading here, and false only when
     * the resolved url equals initialUrl.
     */
    protected boolean shouldOverrideLoading( WebView webView, String url )
    {
        Log.d( TAG, "shouldOverrideUrlLoading Url and mUrl: " + url + " and " + initialUrl );
        // Here handle intercepted link

        try
        {
            Uri uri = Uri.parse( url );
            // getScheme() is null for scheme-less links; the NullPointerException is caught below,
            // and the substring checks then handle the url.
            if ( uri.getScheme().equals( "ch.tortanix.js.event" ) )
            { // Internal JavaScript event
                this.webClientListener.webClientListener_openLink( url );
                return true;
            }
            if ( uri.getScheme().equals( "tel" ) )
            {
                this.webClientListener.webClientListener_openLink( url );
                return true;
            }
            if ( uri.getScheme().equals( "external" ) )
            {
                this.webClientListener.webClientListener_openLink( url );
                return true;
            }
        }
        catch( NullPointerException exc )
        { } // do nothing
        // These substring checks cover urls whose parsed scheme was null or did not match exactly.
        if ( url.contains( "tel://" ) )
        {
            this.webClientListener.webClientListener_openLink( url );
            return true;
        }
        if ( url.contains( "external://" ) )
        {
            this.webClientListener.webClientListener_openLink( url );
            return true;
        }
        // Anything without file, http or https is resolved against initialUrl first, so a relative
        // link to the current page still loads in place.
        if ( !( url.contains( "file://")  || url.contains( "http://" ) || url.contains( "https://")) )
        { // This is a local url ... we have to convert it to an absolute one
            Log.i( "hello", "------------------------------------------" );
            Log.i( "hello", "currentUrl:       " + initialUrl );
            Log.i( "hello", "urlToOpen:        " + url );
            url = mUrlWrapper.getAbsolutUrlFromRelative( url, initialUrl );
        }
        // Plain string comparison: a different query or fragment counts as another page and goes
        // to the listener.
        if ( !url.equals( initialUrl) )
        { //  url != mUrl -> start activity and show new one
            this.webClientListener.webClientListener_openLink( url );
            return true;
        }
        else
        { // url == mUrl, normal behavior
            return false;
        }
    }

    /**
     * To check if a link should be opened in a new webview or the current one
     * @param webView
     * @param webResourceRequest
     * @return
     */
    @RequiresApi( Build.VERSION_CODES.LOLLIPOP )
    @Override
    public boolean shouldOverrideUrlLoading( WebView webView, WebResourceRequest webResourceRequest )
    {
        return shouldOverrideLoading( webView, webResourceRequest.getUrl() );
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading( WebView webView, String url )
    {
        return shouldOverrideLoading( webView, url );
    }

    @Override
    public void onPageFinished( WebView webView, String url )
    {
        super.onPageFinished( webView, url );
        // Runs after every finished load and calls androidCall, which the page itself has to
        // define.
        webView.loadUrl("javascript:androidCall()");
    }

    @Override
    public void onReceivedError( @NonNull WebView webView, @NonNull WebResourceRequest webResourceRequest, @NonNull WebResourceError webResourceError)
    {
        super.onReceivedError( webView, webResourceRequest, webResourceError);
        Log.e( TAG, "onReceivedError: url:" + webResourceRequest.getUrl().toString() + " error:" + webResourceError.getDescription() + " " + webResourceError.getErrorCode() );
    }
}
