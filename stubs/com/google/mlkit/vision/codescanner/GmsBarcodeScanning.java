// Stand-in for ML Kit's code scanner entry point (the scanner is a device, see GmsBarcodeScanner).
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning
{
    public static GmsBarcodeScanner getClient( Context context, GmsBarcodeScannerOptions options )
    {
        return new GmsBarcodeScanner( options );
    }
}
