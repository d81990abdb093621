/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the current user of the request context.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
