// Stand-in for play-services-vision's Barcode (not served before AndroidX): one decoded code.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = rawValue;
    }
}
