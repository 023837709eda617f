// Stand-in for ML Kit's barcode (the scanner is a device): the raw text of one scanned code.
package com.google.mlkit.vision.barcode.common;

public class Barcode
{
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_QR_CODE = 256;

    private final String mRawValue;

    public Barcode( String rawValue )
    {
        mRawValue = rawValue;
    }

    public String getRawValue()
    {
        return mRawValue;
    }
}
