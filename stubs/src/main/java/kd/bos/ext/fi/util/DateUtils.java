/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: today's date at 00:00.
 */
package kd.bos.ext.fi.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
