package li.yapp.sdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YLBarcodeUtilTest {
    @Test
    public void namesAreCombinedCaseInsensitively() {
        assertEquals(0x100 | 0x20 | 0x200, YLBarcodeUtil.parseBarcodeType("QR,ean13"));
    }

    @Test
    public void unknownOrEmptyInputFallsBackToQr() {
        assertEquals(YLBarcodeUtil.DEFAULT_CODES, YLBarcodeUtil.parseBarcodeType(null));
        assertEquals(YLBarcodeUtil.DEFAULT_CODES, YLBarcodeUtil.parseBarcodeType("nope, ean8"));
    }
}
