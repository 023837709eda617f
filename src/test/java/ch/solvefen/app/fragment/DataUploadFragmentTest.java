/*
 * Robolectric tests of the data-upload screen (UploadDataActivity). The four tests cover a full
 * submit, an empty submit, a denied location permission and a submit that fails. The full submit
 * scans a code, takes a camera picture while the activity is recreated, and posts to a local
 * server process. Scanning goes through the stub GmsBarcodeScanner: its static deviceScanned call
 * plays the scanner device, but only after the screen's scan button has opened a scan.
 * Asynchronous results are awaited with Host.waitFor, and alert dialogs and started activities are
 * read back from Robolectric shadows.
 */
package ch.solvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.solvefen.app.Host;
import ch.solvefen.app.activity.UploadDataActivity;
import ch.tortanix.infoapp.R;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Native graphics mode makes Robolectric create and compress the bitmap with real Android graphics
 * code, so the camera file holds real JPEG bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataUploadFragmentTest {

    /**
     * Each test gets a fresh folder, and the submit test uses it as the server's upload folder.
     * Because it starts empty, the first upload is expected as ticket 1 and file 1.json.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void submitPostsCodePictureAndLocationAndShowsTheTicket() throws Exception {
        File uploads = temp.newFolder();
        Process server = Host.startServer(uploads);
        try {
            // Fine location is granted and a GPS fix is planted before setup(), so the screen has
            // a position to send. Its longitude 8.54 is later expected under pos.long in the
            // stored upload.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(47.37);
            here.setLongitude(8.54);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            // setup() drives the activity through create, start, postCreate, resume and visible,
            // so its views exist before the first click.
            ActivityController<UploadDataActivity> controller = Robolectric.buildActivity(UploadDataActivity.class).setup();

            scan(controller.get(), "7612345678900");

            // The picture button must start an IMAGE_CAPTURE activity for a result. Its request
            // code is kept to hand the result back after recreation.
            controller.get().findViewById(R.id.takePictureButton).performClick();
            ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
            // the screen is built anew while the camera app is open, as after a rotation
            UploadDataActivity activity = controller.recreate().get();
            // From here on, every view and the result registry come from the new activity that
            // recreate() returned. The test expects exactly one file in from_camera, made by the
            // screen before it started the camera. The test writes a 1280x960 JPEG into that file
            // in place of the camera app.
            File photo = activity.getExternalFilesDir("from_camera").listFiles()[0];
            try (FileOutputStream picture = new FileOutputStream(photo)) {
                Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            }
            // The result carries null data, so the picture can only reach the ImageView through
            // the output file chosen before the recreation.
            activity.getActivityResultRegistry().dispatchResult(camera.requestCode, Activity.RESULT_OK, null);
            assertNotNull(((ImageView) activity.findViewById(R.id.pictureImageView)).getDrawable());
            // The scanned code must also survive the recreation.
            assertEquals("7612345678900", ((TextView) activity.findViewById(R.id.barcodeLabel)).getText().toString());

            // The indicator must show right after the click, and be hidden again by the time the
            // ticket dialog appears. The answer arrives asynchronously, so the dialog is polled
            // for.
            View progress = activity.findViewById(R.id.submitActivityIndicator);
            activity.findViewById(R.id.submitButton).performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Ihre Meldung ist eingegangen. Ticket: 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(View.INVISIBLE, progress.getVisibility());

            // The stored body must hold the barcode as a string, the position under pos with the
            // longitude under long, and the picture as a non-empty string under image.
            JSONObject upload = new JSONObject(Files.readString(new File(uploads, "1.json").toPath()));
            assertEquals("7612345678900", upload.getString("barcode"));
            assertEquals(8.54, upload.getJSONObject("pos").getDouble("long"), 1e-9);
            assertTrue(upload.getString("image").length() > 0);
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    public void emptyFormShowsTheNoDataAlert() {
        // With nothing scanned or photographed, the click must show the Keine Daten alert at once
        // without waiting, and must leave the indicator hidden.
        UploadDataActivity activity = Robolectric.buildActivity(UploadDataActivity.class).setup().get();
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Keine Daten", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.submitActivityIndicator).getVisibility());
    }

    @Test
    public void deniedLocationIsNotAskedForAgain() {
        UploadDataActivity activity = Robolectric.buildActivity(UploadDataActivity.class).setup().get();
        // setup() is expected to have asked for location once. If it had not, asked would be null
        // and the next line would throw.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // assertSame expects the very same request object, so a denial must not lead to any new
        // permission request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void failedRequestHidesTheProgress() throws Exception {
        UploadDataActivity activity = Robolectric.buildActivity(UploadDataActivity.class).setup().get();
        // No server is started and no location is granted here. The submit is expected to fail,
        // hide the indicator again and show no alert.
        scan(activity, "https://tortanix.ch/p/42");
        View progress = activity.findViewById(R.id.submitActivityIndicator);
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        Host.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Plays the scanner device reading a code. */
    private static void scan(Activity activity, String code) throws InterruptedException {
        // The click must come first. deviceScanned returns false when no scan is open, or when the
        // open scan was not started for the QR format.
        activity.findViewById(R.id.startScanButton).performClick();
        assertTrue(GmsBarcodeScanner.deviceScanned(Barcode.FORMAT_QR_CODE, code));
        TextView label = activity.findViewById(R.id.barcodeLabel);
        // The scanned code reaches the label asynchronously, so the helper polls until the label
        // shows exactly that code.
        Host.waitFor(() -> code.equals(label.getText().toString()));
    }
}
