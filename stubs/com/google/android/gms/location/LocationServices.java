// Stand-in for Google Play services' fused location (not on this host): hands on to the platform's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices
{
    public static FusedLocationProviderClient getFusedLocationProviderClient( Context context )
    {
        return new FusedLocationProviderClient( context );
    }
}
