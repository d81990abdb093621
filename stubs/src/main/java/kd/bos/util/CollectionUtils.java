/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: collection checks.
 */
package kd.bos.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
