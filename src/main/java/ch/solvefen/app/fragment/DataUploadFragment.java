/*
 * Collects a barcode, a camera photo and the last known position on one screen, and uploads them
 * together as one JSON request. The scan result and photo file live in fields and are saved to the
 * instance state, so they survive recreation, for example while the camera app is open; onStart
 * puts them back into the views. Location is fetched in the background from onCreate, re-entered
 * through the permission callback after a grant. submitForm reads all three values, downscales and
 * base64-encodes the picture, and allows only one request in flight at a time.
 */
package ch.solvefen.app.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import ch.solvefen.app.util.VolleyUtility;
import ch.tortanix.infoapp.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handler serves all three buttons and tells them apart by view identity.
 */
public class DataUploadFragment extends Fragment implements View.OnClickListener
{
    /**
     * Blocks a second scanner while one is open; success, cancel and failure each reset it.
     */
    boolean                         isScanning      = false;
    Button                          scanButton, takePictureButton, submitButton;
    TextView                        barcodeLabel;
    ImageView                       pictureImageView;
    ProgressBar                     submitProgressView;
    /**
     * "-" means nothing scanned yet; it doubles as the label placeholder and is the value
     * submitForm tests against.
     */
    private String                  barcodeText     = "-";
    /**
     * Set asynchronously as {"lat":…,"long":…}; it stays null without permission or without a
     * cached fix, and is then left out of the upload.
     */
    private JSONObject              location        = null;
    /**
     * Non-null while an upload is in flight; both response listeners clear it, which unblocks
     * submitForm.
     */
    private JsonObjectRequest       formsSubmitRequest = null;
    /**
     * Together with UPLOADIMAGE_SHORT, scalePic uses it to pick the decode subsampling factor.
     */
    private static final int        UPLOADIMAGE_LONG = 640;        // Max size of longer side in image
    private static final int        UPLOADIMAGE_SHORT = 480;       // Max size of shorter side in image

    /**
     * Reads the fused provider's cached fix once fine or coarse permission is granted; otherwise
     * it requests fine location and fetches nothing now.
     */
    @SuppressLint("MissingPermission")
    private void fetchLastKnownLocation()
    {
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient( requireContext() );

        boolean fetchLastLocation = false;

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            fetchLastLocation = true;
        }
        else
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )
        {
            fetchLastLocation = true;
        }
        else
        {
            // Nothing is read on this path; requestLocationPermission's callback calls this method
            // again only if the user grants.
            requestLocationPermission.launch( Manifest.permission.ACCESS_FINE_LOCATION );
        }

        if (fetchLastLocation)
        {
            // The listener is bound to the activity, so a result arriving after the activity stops
            // is dropped; on success only the location field changes.
            locationProviderClient.getLastLocation().addOnSuccessListener( getActivity(), (location) -> {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    // Logic to handle location object
                    try
                    {
                        JSONObject jLocation = new JSONObject();
                        jLocation.put("lat", location.getLatitude());
                        jLocation.put("long", location.getLongitude());
                        this.location = jLocation;
                    }
                    catch (JSONException ignored)
                    {
                    }
                }
            });
        }
    }

    /**
     * Registered as a field initializer because launchers must be registered before the fragment
     * is created, and onCreate may already launch it.
     */
    ActivityResultLauncher<String> requestLocationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean granted) {
            Log.e("App", "granted: " + granted );
            // A denial is not asked again, or a permanent denial would loop.
            if ( granted ) DataUploadFragment.this.fetchLastKnownLocation();
        }
    });

    // Registers a camera launcher which saves the taken picture into photoFile.
    ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>()
    {
        @Override
        public void onActivityResult( Boolean saved)
        {
            // Callback is invoked after the camera returns; the flag tells whether a picture was saved.
            if ( saved )
            {
                // The camera has written into photoFile, so it is shown directly from that path.
                Uri pictureuri = Uri.fromFile( photoFile );
                pictureImageView.setImageURI( pictureuri );
            }
            else
            {
                // Removes the empty temp file made before launch, so a cancelled shot leaves no
                // file behind and submitForm ignores it.
                photoFile.delete();
            }
        }
    });

    /**
     * Target file the camera writes into; it is replaced on each photo tap, restored after
     * recreation, and read by onStart, the camera callback and submitForm.
     */
    private File photoFile = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // After the system rebuilt the screen, for example while the camera app was open
        if ( savedInstanceState != null )
        {
            barcodeText = savedInstanceState.getString( "barcodeText" );
            photoFile = (File) savedInstanceState.getSerializable( "photoFile" );
        }
        // Runs on every creation, including after recreation, so the position is refreshed each
        // time.
        fetchLastKnownLocation();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Keys must match those read back in onCreate.
        outState.putString( "barcodeText", barcodeText );
        // File is Serializable, so the path is kept in the bundle even if the process is
        // restarted.
        outState.putSerializable( "photoFile", photoFile );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate( R.layout.fragment_dataupload, container, false );
        scanButton = fragmentView.findViewById( R.id.startScanButton);
        scanButton.setOnClickListener( this);
        barcodeLabel = fragmentView.findViewById( R.id.barcodeLabel);
        // onStart, which runs after this, replaces the placeholder with the stored barcodeText.
        barcodeLabel.setText("-");
        takePictureButton = fragmentView.findViewById( R.id.takePictureButton);
        takePictureButton.setOnClickListener( this );
        pictureImageView = fragmentView.findViewById(R.id.pictureImageView);
        submitButton = fragmentView.findViewById( R.id.submitButton);
        submitButton.setOnClickListener( this );
        submitProgressView = fragmentView.findViewById( R.id.submitActivityIndicator);
        return fragmentView;
    }

    /**
     * Views are new after every onCreateView, so the stored scan and picture are pushed into them
     * here.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        barcodeLabel.setText( barcodeText );
        if ( photoFile != null && photoFile.exists() )
        {
            Uri pictureuri = Uri.fromFile( photoFile );
            pictureImageView.setImageURI( pictureuri );
        }
    }

    @Override
    public void onClick( View view )
    {
        if (view.equals( scanButton ) )
        {
            startScan();
        }
        else
        if (view.equals( takePictureButton ) )
        {
            // Each new photo deletes the previous file first, so only the latest picture is kept
            // and uploaded.
            if (photoFile != null)
            {
                if (photoFile.exists()) photoFile.delete();
            }
            photoFile = null;
            // If creating the file fails, the IOException is swallowed, photoFile stays null and
            // the camera is not launched.
            try
            {
                photoFile = createEmptyImageFile();
            }
            catch ( IOException ignored )
            { }
            if ( photoFile != null )
            {
                // The authority must match a FileProvider registered for the app; the camera app
                // writes to the file through the resulting content URI.
                Uri uri = FileProvider.getUriForFile(getContext(),"ch.tortanix.infoapp.provider",photoFile);
                takePicture.launch( uri );
            }
        }
        else
        if ( view.equals( submitButton ) )
        {
        submitForm();
        }
    }

    /**
     * Opens the Play services code scanner limited to QR and EAN-13; the task listeners below run
     * on the main thread.
     */
    private void startScan()
    {
        if ( isScanning ) return;
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_EAN_13
                )
                .build();
        // Set before the scanner starts, so taps made while it is opening are also ignored.
        isScanning = true;
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this.requireContext(), options);
        scanner.startScan().addOnSuccessListener( barcode -> {
            // Task completed successfully
            this.barcodeText = barcode.getRawValue();
            barcodeLabel.setText( barcodeText );
            isScanning = false;
        }).addOnCanceledListener( () -> {
            isScanning = false;
        }).addOnFailureListener( e -> {
            // A failure keeps the earlier barcodeText and only reports the exception.
            FirebaseCrashlytics.getInstance().recordException( e );
            isScanning = false;
        });
    }

    /**
     * Produces names like JPEG_yyyyMMdd_HHmmss_ followed by digits that createTempFile adds,
     * ending in .jpg, in the app-specific external "from_camera" directory.
     */
    private File createEmptyImageFile() throws IOException
    {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format( new Date() );
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.getContext().getExternalFilesDir( "from_camera");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        Log.e( "APP", "image: " + image.getAbsolutePath() );
        return image;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 450 is consumed with no action, and all other codes go to the default
        // handling; the location request uses requestLocationPermission instead.
        if ( requestCode == 450 )
        {
        }
        else
        {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    // Uploads the scanned barcode, the last known position and the picture
    protected void submitForm()
    {
        // form data
        if ( this.formsSubmitRequest != null ) return;
        // Only a missing scan and a missing photo together block the upload; either one alone is
        // enough, and position is optional.
        if ( barcodeText.equals( "-" ) )
        {
            if ( photoFile == null || !photoFile.exists())
            {
                // We don't have a valid scan or a picture. In this case the upload is useless
                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                builder.setTitle( R.string.upload_no_data_title );
                builder.setMessage( R.string.upload_no_data_message );
                // The single button just closes the dialog.
                builder.setPositiveButton( R.string.upload_no_data_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int id )
                    {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        }
        // Stays visible until one of the two response listeners hides it.
        submitProgressView.setVisibility( View.VISIBLE );
        final String url = getString( R.string.NOTFALL_URL );
        Log.e( "TOX", "submitForm from to url>" + url );

        // Example payload: {"barcode":"-","pos":{"lat":…,"long":…},"image":"<base64 JPEG>"}.
        // barcode is always sent, even as "-" when only a photo exists, while pos and image appear
        // only when available.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put( "barcode", this.barcodeText );    // Getting user input values
            if ( location != null ) jsonObject.put( "pos", location );
            if ( photoFile != null && photoFile.exists() )
            {
                // Decoding, compressing and encoding run on the main thread, since submitForm is
                // called from a click.
                Bitmap bitmap = scalePic( photoFile.getAbsolutePath() );
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG quality 80 of the downscaled bitmap keeps the base64 string in the JSON
                // body smaller.
                bitmap.compress( Bitmap.CompressFormat.JPEG, 80, stream );
                // DEFAULT wraps the output with line breaks every 76 characters.
                jsonObject.put("image", Base64.encodeToString( stream.toByteArray(), Base64.DEFAULT ) );
            }
        }
        catch ( JSONException ignored )
        { }

        // With a non-null JSON body, this Volley constructor sends a POST; both listeners run on
        // the main thread.
        this.formsSubmitRequest = new JsonObjectRequest( url, jsonObject, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse( JSONObject response)
            {
                submitProgressView.setVisibility( View.INVISIBLE );
                formsSubmitRequest = null;
                // Only a message of "OK" opens the dialog with the returned ticket value; any
                // other reply ends silently apart from hiding the progress bar.
                if ( "OK".equals(response.optString("message") ) )
                {
                    // Create an alert to present a call button
                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setMessage( getString( R.string.photo_id, response.optString("ticket") ) );
                    builder.setPositiveButton( R.string.start_call, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int id )
                        {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse( VolleyError error )
            {
                submitProgressView.setVisibility( View.INVISIBLE );
                // Clearing the field lets the user tap submit again after a failure.
                formsSubmitRequest = null;
                Log.e( "TOX", "formsSubmitRequest onErrorResponse: " + error.getMessage() + " " + formsSubmitRequest );
            }
        });

        // A 20 000 ms timeout with one retry; Volley grows the timeout by the multiplier, so the
        // retry waits 20 000 + 20 000 × 1.0 = 40 000 ms, about a minute in total before the error
        // listener runs.
        formsSubmitRequest.setRetryPolicy( new DefaultRetryPolicy(20 * 1000, 1, 1.0f) );

        VolleyUtility.getInstance( getActivity( ) ).addToRequestQueue( formsSubmitRequest );
    }

    // This method does not evaluate exif orientation, so the picture is not rotated upright
    private Bitmap scalePic( final String path)
    {
        // UPLOADIMAGE_LONG is the maximum image side / bound
        // UPLOADIMAGE_SHORT is to ensure that our aspect ratio is not very skewed because of camera parameters
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( path, options );

        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        // Calculate inSampleSize
        if (width >= height )
        { // select the smallest of the two, width or height
            // Landscape example: a 4000×3000 photo gives min(4000/640, 3000/480) = min(6, 6) = 6.
            // The decoder rounds 6 down to the power of two 4, giving 1000×750. Images below the
            // bounds give 0, which the decoder treats as 1.
            inSampleSize = Math.min(width / UPLOADIMAGE_LONG, height / UPLOADIMAGE_SHORT);
        }
        else
        {
            // Portrait swaps the bounds: a 3000×4000 photo gives min(3000/480, 4000/640) = 6 as
            // well.
            inSampleSize = Math.min(width / UPLOADIMAGE_SHORT, height / UPLOADIMAGE_LONG);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        // Ignored by the platform from Lollipop on.
        options.inPurgeable = true;

        // The second pass decodes the subsampled pixels; decodeFile returns null when the file
        // cannot be decoded as an image.
        return BitmapFactory.decodeFile( path, options );
    }
}
