// Stand-in for ML Kit's code scanner options (the scanner is a device): the formats to scan for.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions
{
    final int[] mFormats;

    private GmsBarcodeScannerOptions( int[] formats )
    {
        mFormats = formats;
    }

    public static class Builder
    {
        private int[] mFormats = new int[0];

        public Builder setBarcodeFormats( int format, int... moreFormats )
        {
            mFormats = new int[moreFormats.length + 1];
            mFormats[0] = format;
            System.arraycopy( moreFormats, 0, mFormats, 1, moreFormats.length );
            return this;
        }

        public GmsBarcodeScannerOptions build()
        {
            return new GmsBarcodeScannerOptions( mFormats );
        }
    }
}
