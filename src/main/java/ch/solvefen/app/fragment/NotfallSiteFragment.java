package ch.solvefen.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.solvefen.app.activity.UploadDataActivity;
import ch.solvefen.app.util.wglibrary.html.NavigationBarListener;
import ch.solvefen.app.util.wglibrary.html.URLWrapper;
import ch.tortanix.infoapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The Notfallfragment is based on the {@link ch.solvefen.app.fragment.WebSiteFragment} but with less RightBBtypes possible.
 * It shows the page for emergency cases.
 */
public class NotfallSiteFragment extends WebSiteFragment
{
    private static final String TAG = "NotfallSiteFragment";

    @SuppressLint("ClickableViewAccessibility")
    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The superclass sets up fragmentsWebView and the navigation state used below.
        View contentView = super.onCreateView( inflater, container, savedInstanceState );
        Map<String, String> rightBBParam = new HashMap<>();
        rightBBParam.put( NavigationBarListener.MENUTYPES.addContact.name(), getString(R.string.add_as_contact) );
        // Bar setup is skipped when no navigation listener is attached.
        if ( mNaviListener != null )
        {
            mNaviListener.setRightBarItemClickParams( rightBBParam );
            mNaviListener.setRightBarItemText( getRightBBTitle() );
            mNaviListener.setRightBarItemClick( getRightBBType() );
        }

        fragmentsWebView.getSettings().setDomStorageEnabled( true );
        // Return the View for the fragment's UI
        return contentView;
    }

    @Override
    public NavigationBarListener.RIGHTBARCLICK   getRightBBType()
    {
        return NavigationBarListener.RIGHTBARCLICK.MENU;
    }

    @Override
    public Map<String, String> getRightBBParams()
    {
        Map<String, String> rightBBParam = new HashMap<>();
        rightBBParam.put( NavigationBarListener.MENUTYPES.addContact.name(), getString( R.string.add_contact) );
        return rightBBParam;
    }

    /**
     * Classic sub function from Webclient Listener but we have to coordinate with the tab bar.
     * @param urlToOpen url to open, can also contain actions
     */
    @Override public void webClientListener_openLink( String urlToOpen )
    {
        Log.e( "TOX", "NotfallSiteFragment webClientListener_openLink " + urlToOpen );
        try
        {
            // A null scheme or path throws NullPointerException here, and the link then falls
            // through to the superclass.
            Uri usefulUrl = Uri.parse( urlToOpen );
            Log.e( "TOX", "usefulUrl.getScheme() " + usefulUrl.getScheme() );
            if ( usefulUrl.getScheme().equals( "ch.tortanix.js.event" ) )
            { // internal command for creating action
                if ( !usefulUrl.getPath().equals("/domready") )
                {
                    if ( usefulUrl.getPath().equals( "/triggerdataupload" ) )
                    {
                        Intent intent = new Intent(getActivity(), UploadDataActivity.class);
                        startActivity( intent );
                    }
                }
                return;
            }
        }
        catch ( NullPointerException exc)
        { } // do nothing
        super.webClientListener_openLink( urlToOpen );
    }

    /**
     * Classic instance from the fragment with the field arg as url
     * @param url url which will loaded
     * @return a instance of NotfallSiteFragment
     */
    public static NotfallSiteFragment newInstance(String url, URLWrapper urlWrapper, NavigationBarListener naviListener )
    {
        NotfallSiteFragment myFragment = new NotfallSiteFragment();
        myFragment.mNaviListener = naviListener;
        myFragment.mUrlWrapper = urlWrapper;
        Bundle args = new Bundle();
        args.putString( "url", url);
        args.putSerializable( "urlwrapper", urlWrapper );
        myFragment.setArguments( args );

        return myFragment;
    }
}
