/*
 * Shows the data upload screen: it inflates its layout and sets the navigation bar to a centred
 * title, with both side buttons hidden.
 */
package ch.solvefen.app.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ch.solvefen.app.view.NavigationBarView;
import ch.tortanix.infoapp.R;

public class UploadDataActivity extends FragmentActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_dataupload );

        NavigationBarView naviBarView = findViewById( R.id.navigationbar );
        naviBarView.hideRightButton();
        naviBarView.hideLeftButton();
        naviBarView.setMiddleText( R.string.upload_data_navigation_title );
    }
}
