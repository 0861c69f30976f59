/*
 * Checks ViewUtils digit handling: Western digits become Persian, a date-time becomes a slashed
 * Persian date, and mixed phone text becomes a dialable number.
 */
package ir.galverex.bazarkhodro.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewUtilsTest {
    @Test
    public void digitsTurnPersianAndBackForTheDialer() {
        assertEquals("۱۳۹۷ تا ۲۰۱۸", ViewUtils.toPersian("1397 تا 2018"));
        assertEquals("۱۳۹۷/۰۵/۱۲", ViewUtils.formatDate("1397-05-12 10:20:00"));
        assertEquals("+989123456789", ViewUtils.toDialNumber("+۹۸ ۹۱۲-345 ۶۷89"));
    }
}
