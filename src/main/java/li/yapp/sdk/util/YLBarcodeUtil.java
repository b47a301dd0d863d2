/*
 * Turns a comma-separated list of barcode format names into an int bit mask, with one or two bits
 * per name. Names are matched case-insensitively against the string constants and unknown names
 * are skipped. When nothing matches, the mask is DEFAULT_CODES.
 */
package li.yapp.sdk.util;

public class YLBarcodeUtil {
    private static final String TAG = "YLBarcodeUtil";
    public static final String S_Code128 = "code128";
    public static final String S_Code39 = "code39";
    public static final String S_Code93 = "code93";
    public static final String S_DataMatrix = "datamatrix";
    public static final String S_EAN13 = "ean13";
    public static final String S_EAN8 = "ean8";
    public static final String S_ITF14 = "itf14";
    public static final String S_QR = "qr";
    public static final String S_UPCE = "upce";
    public static final String S_PDF417 = "pdf417";
    public static final String S_Aztec = "aztec";
    // QR コード
    public static int DEFAULT_CODES = 0x100;

    /**
     * Elements are not trimmed, so names must sit directly between commas. For example, "qr,EAN13"
     * gives 0x100 | 0x20 | 0x200 = 0x320, while " qr" with a space matches nothing.
     */
    public static int parseBarcodeType(String barocde) {
        int codes = 0;

        if (barocde != null && !barocde.isEmpty()) {
            String[] elements = barocde.split(",");
            for (String elem : elements) {
                if (elem != null && !elem.isEmpty()) {
                    String code = elem.toLowerCase();
                    switch (code) {
                        case S_Code128:
                            codes |= 0x1;
                            break;
                        case S_Code39:
                            codes |= 0x2;
                            break;
                        case S_Code93:
                            codes |= 0x4;
                            break;
                        case S_DataMatrix:
                            codes |= 0x10;
                            break;
                        case S_EAN13:
                            // EAN13 と UPC-A
                            codes |= 0x20 | 0x200;
                            break;
                        case S_EAN8:
                            codes |= 0x40;
                            break;
                        case S_ITF14:
                            codes |= 0x80;
                            break;
                        case S_QR:
                            codes |= 0x100;
                            break;
                        case S_UPCE:
                            codes |= 0x400;
                            break;
                        case S_PDF417:
                            codes |= 0x800;
                            break;
                        case S_Aztec:
                            codes |= 0x1000;
                            break;
                    }
                }
            }
        }

        // A null, empty or wholly unknown input all end here with the fallback mask.
        if (codes == 0) {
            codes = DEFAULT_CODES;
        }

        return codes;
    }
}
