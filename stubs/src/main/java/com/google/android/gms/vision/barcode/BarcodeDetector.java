// Stand-in for play-services-vision's BarcodeDetector (not served before AndroidX): decodes the
// frame's picture with ZXing, limited to the requested formats (the vision format bit flags).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * This stub inherits isOperational as always true, whereas play-services-vision's barcode detector
 * reports false until its native decoding library is available.
 */
public class BarcodeDetector extends Detector<Barcode> {
    /** ZXing's format for each vision flag, in flag order (1, 2, 4, ... 4096). */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (formats == 0 || (formats & (1 << i)) != 0) {
                possible.add(FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            int format = 0;
            for (int i = 0; i < FORMATS.length; i++) {
                if (FORMATS[i] == result.getBarcodeFormat()) {
                    format = 1 << i;
                }
            }
            // At most one code per frame is returned here, always at key 0, whereas
            // play-services-vision can report every code found in the frame.
            barcodes.append(0, new Barcode(format, result.getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return barcodes;
    }

    public static class Builder {
        private int formats = 0;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
