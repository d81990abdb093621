/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the current user and the theme colour of a user.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new HashMap<>(2);
        theme.put("color", "#5582F3");
        return theme;
    }
}
