/*
 * Converts fixed dates between the Gregorian and Persian calendars through PersianDate, which
 * holds both forms. Each conversion call sets the fields its getters then read, so one instance
 * can be reused for calls in either direction. Results are joined as year/month/day without zero
 * padding.
 */
package ir.prirerix.preg14;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersianDateTest {

    private static String persian(int y, int m, int d) {
        PersianDate date = new PersianDate();
        date.gregorianToPersian(y, m, d);
        return date.getPersianYear() + "/" + date.getPersianMonth() + "/" + date.getPersianDay();
    }

    private static String gregorian(int y, int m, int d) {
        PersianDate date = new PersianDate();
        date.persianToGregorian(y, m, d);
        return date.getGregorianYear() + "/" + date.getGregorianMonth() + "/" + date.getGregorianDay();
    }

    @Test
    public void convertsKnownDatesBothWays() {
        // Nowruz 1403 falls on 2024-03-20; the first two pairs are checked in reverse below.
        assertEquals("1403/1/1", persian(2024, 3, 20));
        assertEquals("1357/11/22", persian(1979, 2, 11));
        assertEquals("1405/9/24", persian(2026, 12, 15));
        assertEquals("2024/3/20", gregorian(1403, 1, 1));
        assertEquals("1979/2/11", gregorian(1357, 11, 22));
        assertEquals("2000/1/1", gregorian(1378, 10, 11));
    }

    @Test
    public void aLeapYearsLastMonthHasThirtyDays() {
        // 1403 is a leap year: Esfand 30 is the day before Nowruz 1404.
        assertEquals("1403/12/30", persian(2025, 3, 20));
        assertEquals("2025/3/20", gregorian(1403, 12, 30));
        assertEquals("1404/1/1", persian(2025, 3, 21));
        // 1402 is not: Esfand 29 is its last day, and a picked Esfand 30 rolls over to Nowruz.
        assertEquals("1402/12/29", persian(2024, 3, 19));
        assertEquals("2024/3/20", gregorian(1402, 12, 30));
    }

    @Test
    public void daysPastTheMonthRollOverAndOneInstanceIsReused() {
        PersianDate date = new PersianDate();
        // Month 7 has 30 days, so day 31 becomes month 8 day 1, which is 2024-10-22, and the
        // reverse call confirms it.
        date.persianToGregorian(1403, 7, 31);
        assertEquals(2024, date.getGregorianYear());
        assertEquals(10, date.getGregorianMonth());
        assertEquals(22, date.getGregorianDay());
        date.gregorianToPersian(2024, 10, 22);
        assertEquals(8, date.getPersianMonth());
        assertEquals(1, date.getPersianDay());
        // Dates never computed are converted too, and must not throw.
        date.gregorianToPersian(0, 0, 0);
        date.persianToGregorian(0, 0, 0);
    }
}
