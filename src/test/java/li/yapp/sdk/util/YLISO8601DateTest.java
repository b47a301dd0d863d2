package li.yapp.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLISO8601DateTest {
    @Test
    public void theFormsParse() {
        assertEquals(1527814800000L, YLISO8601Date.parse("2018-06-01T10:00:00+09:00").getDate().getTime());
        assertEquals(10800, YLISO8601Date.parse("P3H").getRelativeSeconds());
        assertEquals(123000, YLISO8601Date.parse("123").getRemain());
        YLISO8601Date term = YLISO8601Date.parse("2018-06-01T10:00:00+0900/2018-06-02T10:00:00+0900");
        assertTrue(term.isTerm());
        assertTrue(term.inRange(new Date(1527814800000L + 3600000L)));
        assertFalse(term.inRange(new Date(1527814800000L - 1000L)));
    }

    @Test
    public void remainingTimeShowsDaysElseHoursElseMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("1 days left", YLISO8601Date.remainToString(app, ((24 + 1) * 3600 + 61) * 1000L));
        assertEquals("01:02:03 left", YLISO8601Date.remainToString(app, (3600 + 123) * 1000L));
        assertEquals("02:05 left", YLISO8601Date.remainToString(app, 125 * 1000L));
    }
}
