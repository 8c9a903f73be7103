/*
 * Both directions go through a Julian day number. gregorianToDayNumber and dayNumberToGregorian
 * handle Gregorian dates, and yearInfo gives, for a Persian year, the day of March it starts on
 * and its place in the leap pattern. gregorianToPersian counts days from that start and splits
 * them into months; persianToGregorian adds month offsets to it. Results go into the six fields,
 * so each getter returns whatever the last conversion that set it wrote.
 */
package ir.prirerix.preg14;

/**
 * Converts between the Gregorian and the Persian (Jalali) calendars through a day count. Each call
 * overwrites the results of the one before. A Persian day past its month's end rolls over into the
 * next month, as the date picker allows day 31 in any month.
 */
public class PersianDate {

    /** Years of the 33-year cycle rule's breaks, after which the leap pattern restarts. */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    private int persianYear, persianMonth, persianDay;
    private int gregorianYear, gregorianMonth, gregorianDay;

    public void gregorianToPersian(int year, int month, int day) {
        int dayNumber = gregorianToDayNumber(year, month, day);
        // Converting to a day number and back normalizes rolled-over input before the year is
        // used.
        int gYear = dayNumberToGregorian(dayNumber)[0];
        // pYear is the Persian year that begins in March of gYear. Dates before that start give k
        // < 0 and fall into the previous year.
        int pYear = gYear - 621;
        int[] calendar = yearInfo(pYear);
        int k = dayNumber - gregorianToDayNumber(gYear, 3, calendar[1]);
        if (k >= 0) {
            // The first six months have 31 days, so k runs from 0 to 185. For example, k = 185
            // gives month 6, day 31.
            if (k <= 185) {
                persianYear = pYear;
                persianMonth = 1 + k / 31;
                persianDay = k % 31 + 1;
                return;
            }
            k -= 186;
        } else {
            pYear -= 1;
            k += 179;
            // The year that starts this March is one past a leap year: the previous one had 30 days in Esfand.
            if (calendar[0] == 1) {
                k += 1;
            }
        }
        persianYear = pYear;
        // After subtracting 186, months have 30 days: k = 0 gives month 7, day 1. From the branch
        // above, the day before the new year, k = -1, becomes 178, which gives month 12, day 29,
        // or day 30 after the leap-year increment.
        persianMonth = 7 + k / 30;
        persianDay = k % 30 + 1;
    }

    public void persianToGregorian(int year, int month, int day) {
        int[] calendar = yearInfo(year);
        // The offset is 31 days per earlier month, less one for each earlier month from month 7
        // on. For example, month 8 gives 7*31 - 1*1 = 216 = 186 + 30.
        int dayNumber = gregorianToDayNumber(year + 621, 3, calendar[1])
                + (month - 1) * 31 - (month / 7) * (month - 7) + day - 1;
        int[] gregorian = dayNumberToGregorian(dayNumber);
        gregorianYear = gregorian[0];
        gregorianMonth = gregorian[1];
        gregorianDay = gregorian[2];
    }

    /** {years since the last leap year (0 = leap), day of March on which the year starts}. */
    private static int[] yearInfo(int persianYear) {
        int gYear = persianYear + 621;
        int leapPersian = -14;
        int previousBreak = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int nextBreak = BREAKS[i];
            jump = nextBreak - previousBreak;
            if (persianYear < nextBreak) {
                break;
            }
            leapPersian += jump / 33 * 8 + (jump % 33) / 4;
            previousBreak = nextBreak;
        }
        int n = persianYear - previousBreak;
        // Adds the leap years inside the current span: 8 for each full 33 years, plus one for each
        // 4 years of the remainder.
        leapPersian += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4) {
            leapPersian += 1;
        }
        int leapGregorian = gYear / 4 - (gYear / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapPersian - leapGregorian;
        if (jump - n < 6) {
            n = n - jump + (jump + 4) / 33 * 33;
        }
        // Java's % keeps the sign, so when n + 1 is a multiple of 33 this gives -1, which is
        // mapped to 4.
        int leap = ((n + 1) % 33 - 1) % 4;
        if (leap == -1) {
            leap = 4;
        }
        return new int[]{leap, march};
    }

    /** Julian day number of a Gregorian date; months past 12 or days past the month roll over. */
    private static int gregorianToDayNumber(int year, int month, int day) {
        // (month - 8) / 6 is -1 for January and February and 0 from March on, so years are counted
        // from March and February ends each year. (153*m + 2)/5, with m = (month + 9) % 12, gives
        // the days before the month in that year; April (m = 1) gives 31.
        int d = (year + (month - 8) / 6 + 100100) * 1461 / 4 + (153 * ((month + 9) % 12) + 2) / 5
                + day - 34840408;
        return d - (year + 100100 + (month - 8) / 6) / 100 * 3 / 4 + 752;
    }

    private static int[] dayNumberToGregorian(int dayNumber) {
        int j = 4 * dayNumber + 139361631;
        j = j + (4 * dayNumber + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int i = (j % 1461) / 4 * 5 + 308;
        int day = (i % 153) / 5 + 1;
        int month = (i / 153) % 12 + 1;
        // (8 - month) / 6 is 1 for January and February, moving them back into their calendar
        // year.
        int year = j / 1461 - 100100 + (8 - month) / 6;
        return new int[]{year, month, day};
    }

    public int getPersianYear() {
        return persianYear;
    }

    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }
}
