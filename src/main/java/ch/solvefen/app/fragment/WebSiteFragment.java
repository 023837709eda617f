package ch.solvefen.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.solvefen.app.WebClient;
import ch.solvefen.app.activity.CheminfoActivity;
import ch.solvefen.app.util.RevalidatingHtmlTask;
import ch.solvefen.app.util.wglibrary.html.CacheManager;
import ch.solvefen.app.util.wglibrary.html.HtmlDownloader;
import ch.solvefen.app.util.wglibrary.html.NavigationBarListener;
import ch.solvefen.app.util.wglibrary.html.NavigationBarListener.MENUTYPES;
import ch.solvefen.app.util.wglibrary.html.NavigationBarListener.RIGHTBARCLICK;
import ch.solvefen.app.util.wglibrary.html.URLWrapper;
import ch.tortanix.infoapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment which gives access to the CHEMINFO Page.
 * Website may be online or from the local website pool.
 */

//TODO also show when app version is old and link to update
public class WebSiteFragment extends BaseFragment implements WebClient.WebClientListener {

    private static final String TAG = "tortanix";
    protected NavigationBarListener mNaviListener;
    protected WebView fragmentsWebView;
    protected NavigationBarListener.RIGHTBARCLICK mRightBBType;
    protected Map<String, String> mRightBBParams;
    protected String mRightBBTitle;
    public CacheManager mCacheManager;
    private RevalidatingHtmlTask mRevalidatingHtmlTask;
    protected URLWrapper mUrlWrapper;
    private ToxWebApiInterface toxWebApiInterface = new ToxWebApiInterface();
    private WebsiteListener mListener;

    /**
     * Create a new instance of this fragment
     * @param pageUrl url to use
     * @param naviListener callback for any navigation item change
     * @return a new Fragment
     */
    public static WebSiteFragment newInstance(String pageUrl, URLWrapper urlWrapper, NavigationBarListener naviListener) {
        return newInstance(pageUrl, urlWrapper, naviListener, false);
    }

    /**
     * Create a new instance of this fragment
     * @param pageUrl url to use
     * @param naviListener callback for any navigation item change
     * @param showVersionInfo show a webview with app version information
     * @return a new Fragment
     */
    public static WebSiteFragment newInstance(String pageUrl, URLWrapper urlWrapper, NavigationBarListener naviListener, Boolean showVersionInfo) {

        WebSiteFragment fragment = new WebSiteFragment();
        fragment.mNaviListener = naviListener;
        fragment.mUrlWrapper = urlWrapper;
        Bundle args = new Bundle();
        args.putString("url", pageUrl);
        args.putSerializable("urlwrapper", urlWrapper);
        args.putBoolean("show_app_version_info", showVersionInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * TODO also check here this deserialization crap.
     *
     * @return the right navigation bar listener
     */
    private NavigationBarListener getGivenNaviListener() {
        return (NavigationBarListener) getArguments().get("naviListener");
    }

    /**
     * TODO also check here this deserialization crap.
     *
     * @return the url wrapper who can handle all urls
     */
    private URLWrapper getGivenURLWrapper() {
        return (URLWrapper) getArguments().get("urlwrapper");
    }

    /**
     * TODO also check here this deserialization crap.
     *
     * @return the boolean which decides to load APP version or website
     */
    private Boolean showAppVersionInfo() {
        return getArguments().getBoolean("show_app_version_info", false);
    }

    /**
     * TODO also check here this deserialization crap.
     *
     * @return the url provided in the fragment arguments
     */
    private String getInitialUrl() {
        return getArguments().getString("url");
    }

    /**
     * This subclass will have a listener for any website interaction
     */
    public interface WebsiteListener {
        void websiteListener_openLink(String title, String url );
    }

    /**
     * Make sure we implement the needed WebsiteListener
     * @param context java context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (WebsiteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement WebsiteListener");
        }
    }

    /**
     * TODO Refactor.. Create Webview and set client and webapp interface
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments, so a fragment that the system recreated has it as well.
        mUrlWrapper = getGivenURLWrapper();
        fragmentsWebView = new WebView(getActivity());
        final WebClient client = new WebClient(this, getInitialUrl(), mUrlWrapper);
        fragmentsWebView.setWebViewClient(client);
        fragmentsWebView.setVisibility(WebView.VISIBLE);
        fragmentsWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        //Settings for JS and cache
        WebSettings webSettings = fragmentsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUserAgentString(fragmentsWebView.getSettings().getUserAgentString() + " android");

        //TODO still necessary?
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);


        // Expose the JS interface to the page as "android".
        fragmentsWebView.addJavascriptInterface(toxWebApiInterface, "android");

        fragmentsWebView.clearCache(true);
        fragmentsWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // set ActionBarTitle
                setTopTitle(title);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber,
                                         String sourceID) {
                Log.d("cheminfo", "onConsoleMessage " + message);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("cheminfo", "onConsoleMessage " + consoleMessage.message());
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, final JsResult result) {
                Log.e("cheminfo", "JSALERT:> " + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        fragmentsWebView.requestFocus(View.FOCUS_DOWN);
        fragmentsWebView.setBackgroundColor(getResources().getColor(R.color.default_background));
        return fragmentsWebView;
    }

    //TODO refactor
    @Override
    public void onStart() {
        super.onStart();
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No internet connection, just show local pages.
        if (info == null) {
            Log.d(TAG, "No Internet Connection");
            HtmlDownloader.loadLocalWebsite(getInitialUrl(), fragmentsWebView, mUrlWrapper);
        }
        // Register Listener for any internet connection change and refresh website if connected.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(mInternetConnectionReceiver, filter);
    }

    /**
     * TODO move to the app activity class
     * When the Internet connection will change and there is a connection, reload active website.
     */
    BroadcastReceiver mInternetConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // connected to internet. lets refresh webview with current open website
            if (info != null) {
                refreshContent();
            }
        }
    };

    /**
     * While leaving the sites in detail, unregister the broadcast receiver and cancel a running refresh
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mInternetConnectionReceiver);
        if(mRevalidatingHtmlTask!= null){
            mRevalidatingHtmlTask.cancel(true);
            mRevalidatingHtmlTask = null;
        }
    }

    /**
     * When the page title changes, we need to tell the listener to update the title
     * @param title need to be changed
     */
    public void setTopTitle(String title) {
        this.mTitle = title;
        if (mNaviListener != null) {
            mNaviListener.changeNavigationBarTitle(null);
        }
    }

    /**
     * Get the current URL from provided construct params
     * @return gives the current used url
     */
    @Override
    public String getUrl() {
        Log.d(TAG, "GetUrl: " + getInitialUrl());
        return getInitialUrl();
    }

    /**
     * //TODO bbt Interface stuff..
     * @return bbt right title
     */
    @Override
    public String getRightBBTitle() {
        return mRightBBTitle;
    }

    /**
     * TODO bbt Interface stuff..
     * @param title sets the right title
     */
    @Override
    public void setRightBBTitle(String title) {
        this.mRightBBTitle = title;
        mNaviListener.changeNavigationBarTitle(null);
    }

    /**
     * TODO bbt Interface stuff..
     * @return get right type
     */
    @Override
    public NavigationBarListener.RIGHTBARCLICK getRightBBType() {
        return mRightBBType;
    }

    /**
     * TODO bbt Interface stuff..
     * @param rightBBType set right type
     */
    @Override
    public void setRightBBType(NavigationBarListener.RIGHTBARCLICK rightBBType) {
        this.mRightBBType = rightBBType;
    }

    /**
     * TODO bbt Interface stuff..
     * @return get right bbt params
     */
    @Override
    public Map<String, String> getRightBBParams() {
        return mRightBBParams;
    }

    /**
     * TODO bbt Interface stuff..
     * @param rightBBParams set right bbt params
     */
    @Override
    public void setRightBBParams(Map<String, String> rightBBParams) {
        this.mRightBBParams = rightBBParams;
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if(mRevalidatingHtmlTask != null && mRevalidatingHtmlTask.getStatus() != AsyncTask.Status.RUNNING && mRevalidatingHtmlTask.getStatus() != AsyncTask.Status.FINISHED){
            mRevalidatingHtmlTask.execute();
        }
        refreshContent();
    }

    /**
     * Refresh the current page (cache) from the initial url, unless a refresh is already pending
     */
    private void refreshContent() {
        if(mRevalidatingHtmlTask != null){
            return;
        }
        mRevalidatingHtmlTask = new RevalidatingHtmlTask(getInitialUrl(), fragmentsWebView, getGivenURLWrapper(), CheminfoActivity.mCacheManager, getActivity()) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mRevalidatingHtmlTask = null;
            }
        };
        mRevalidatingHtmlTask.execute();
    }

    /**
     * Forwards a clicked link to the listener
     *
     * @param url to use
     */
    @Override
    public void webClientListener_openLink(String url) {
        String title = "Test";
        Log.e("TOX", "WebSiteFragment webClientListener_openLink " + url);
        //If link is already a local link, we need to get the WebUrl first.
        if (url.contains("file://" + CheminfoActivity.BASE_PATH)) {
            url = mUrlWrapper.getRemoteAddress(url);
        }
        mListener.websiteListener_openLink(title, url);
    }

    /**
     * This class provides access to web activities but is not fully integrated yet.
     * TODO inform here interface activities;
     */
    final class ToxWebApiInterface {

        @JavascriptInterface
        public void rightBbiTitle(String title) {
            mRightBBTitle = title;
            if (mNaviListener != null) {
                mNaviListener.setRightBarItemText(title);
            }
        }

        @JavascriptInterface
        public void setRightBarItemClick(String clickName, String clickValues) {
            if (clickName.contains("openWebsite")) {
                setRightBBType(RIGHTBARCLICK.OPENWEBSITE);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClick(RIGHTBARCLICK.OPENWEBSITE);
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put(CheminfoActivity.URL, clickValues);
                setRightBBParams(params);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClickParams(params);
                }
            } else if (clickName.contains("nativeFunction")) {
                setRightBBType(RIGHTBARCLICK.CALLNATIVEFUNCTION);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClick(RIGHTBARCLICK.CALLNATIVEFUNCTION);
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put(CheminfoActivity.URL, clickValues);
                setRightBBParams(params);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClickParams(params);
                }
            } else if (clickName.contains("dismissModal")) {
                setRightBBType(RIGHTBARCLICK.DISMISSMODALVIEW);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClick(RIGHTBARCLICK.DISMISSMODALVIEW);
                }
            } else if (clickName.contains("refresh")) {
                setRightBBType(RIGHTBARCLICK.REFRESH);
            }
        }

        @JavascriptInterface
        public void setRightBarItemClick(String clickname, String keys, String values) {
            if (clickname.contains("Menu")) {
                setRightBBType(RIGHTBARCLICK.MENU);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClick(RIGHTBARCLICK.MENU);
                }
                Map<String, String> params = new HashMap<String, String>();
                String[] keysArray = keys.split(";");
                String[] valuesArray = values.split(";", -1);
                for (int i = 0; i < keysArray.length; i++) {
                    if (!MENUTYPES.facebook.name().equals(keysArray[i])) {
                        params.put(keysArray[i], valuesArray[i]);
                    }
                }
                setRightBBParams(params);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClickParams(params);
                }

            } else {
                setRightBarItemClick(clickname, keys);
            }
        }

        @JavascriptInterface
        public void setOnShareInformation(String infos) {
            try {
                String[] keysAndValues = infos.split("###");
                mOnShareInfos = new HashMap<String, String>();
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    mOnShareInfos.put(keysAndValues[i], keysAndValues[i + 1]);
                }
            } catch (Exception e) {
                // malformed share information is ignored
            }
        }

        //Make Webview zoomable with the built-in zoom controls
        @JavascriptInterface
        public void setWebviewZoomable() {
            // The page calls this on its own thread; the WebView may only be used on the UI thread.
            fragmentsWebView.post(new Runnable() {
                @Override
                public void run() {
                    final WebSettings settings = fragmentsWebView.getSettings();
                    settings.setBuiltInZoomControls(true);
                }
            });
        }
    }
}
