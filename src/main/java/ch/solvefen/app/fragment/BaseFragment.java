/*
 * Abstract base for fragments that drive a navigation bar. Subclasses supply the page URL and the
 * right bar button's type, title and parameters, while the title and share information are held
 * here. refreshView does nothing unless a subclass overrides it.
 */
package ch.solvefen.app.fragment;

import androidx.fragment.app.Fragment;

import ch.solvefen.app.util.wglibrary.html.NavigationBarListener;

import java.util.Map;

/**
 * Common Base for every class using a fragment
 */
public abstract class BaseFragment extends Fragment
{
    protected String                    mTitle;
    /**
     * Not assigned in this class; getShareInformations returns whatever a subclass stored, or
     * null.
     */
    protected Map<String, String>       mOnShareInfos;

    public abstract String getUrl();
    public abstract NavigationBarListener.RIGHTBARCLICK getRightBBType();
    public abstract String getRightBBTitle();
    public abstract Map<String, String> getRightBBParams();
    public void refreshView(){}
    public abstract void setRightBBType( NavigationBarListener.RIGHTBARCLICK newType );
    public abstract void setRightBBTitle( String newTitle );
    public abstract void setRightBBParams( Map<String, String> newParams );

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Map<String, String> getShareInformations( ) {
        return mOnShareInfos;
    }

}
