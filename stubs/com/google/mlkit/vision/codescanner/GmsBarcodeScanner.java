// Stand-in for ML Kit's code scanner, which is a device: startScan() opens a scan that stays
// pending until the device side reports what it read through deviceScanned (the start example and
// tests play the device).
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner
{
    private static TaskCompletionSource<Barcode> sOpenScan;
    private static CancellationTokenSource sOpenScanCancellation;
    private static int[] sOpenScanFormats;

    private final GmsBarcodeScannerOptions mOptions;

    GmsBarcodeScanner( GmsBarcodeScannerOptions options )
    {
        mOptions = options;
    }

    public Task<Barcode> startScan()
    {
        sOpenScanCancellation = new CancellationTokenSource();
        sOpenScan = new TaskCompletionSource<>( sOpenScanCancellation.getToken() );
        sOpenScanFormats = mOptions.mFormats;
        return sOpenScan.getTask();
    }

    /**
     * The device's side: a code of the given format was read (rawValue), or the user left the
     * scan (rawValue null). A format the scan wasn't opened for is not recognised.
     *
     * @return whether an open scan took the result
     */
    public static boolean deviceScanned( int format, String rawValue )
    {
        if ( sOpenScan == null ) return false;
        if ( rawValue == null )
        {
            sOpenScanCancellation.cancel();
        }
        else
        {
            boolean wanted = false;
            for ( int f : sOpenScanFormats ) wanted |= f == format;
            if ( !wanted ) return false;
            sOpenScan.setResult( new Barcode( rawValue ) );
        }
        sOpenScan = null;
        return true;
    }
}
