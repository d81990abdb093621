/*
 * Date helpers of the checkout application.
 */
package kd.fi.fcc.common.utils;

import java.util.Calendar;
import java.util.Date;

public final class FccUtil {

    private FccUtil() {
    }

    /** The last day of the month after the given month, at 23:59:59.000. */
    public static Date getLastDateOfNextMonth(Date month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 2);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.SECOND, -1);
        return cal.getTime();
    }
}
