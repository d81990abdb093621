/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: string checks.
 */
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
