/*
 * Lazily builds one RequestQueue on the first getInstance call and returns that same instance
 * afterwards, so every request added through addToRequestQueue goes into one shared queue.
 */
package ch.solvefen.app.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue, made from the application context.
 */
public class VolleyUtility
{
    private static VolleyUtility sInstance;
    private final RequestQueue mRequestQueue;

    private VolleyUtility( Context context )
    {
        // The application context lives as long as the process, so the queue is not tied to an
        // Activity that happens to make the first call.
        mRequestQueue = Volley.newRequestQueue( context.getApplicationContext() );
    }

    /**
     * Synchronized so two first calls cannot each build a queue; the context passed on any later
     * call is ignored.
     */
    public static synchronized VolleyUtility getInstance( Context context )
    {
        if ( sInstance == null )
        {
            sInstance = new VolleyUtility( context );
        }
        return sInstance;
    }

    public <T> void addToRequestQueue( Request<T> request )
    {
        mRequestQueue.add( request );
    }
}
