// Stand-in for Google Play services' fused location client (not on this host): the last location
// is the newest last known location of the platform's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{
    private final LocationManager mLocationManager;

    FusedLocationProviderClient( Context context )
    {
        mLocationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation()
    {
        Location newest = null;
        for ( String provider : mLocationManager.getProviders( true ) )
        {
            Location location = mLocationManager.getLastKnownLocation( provider );
            if ( location != null && ( newest == null || location.getTime() > newest.getTime() ) )
            {
                newest = location;
            }
        }
        return Tasks.forResult( newest );
    }
}
