/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: resource texts. The stand-in has no translations, so the given text is returned.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    /** The text under every locale the stand-in knows (zh_CN first, then en_US). */
    public static LocaleString getLocaleString(String text, String key, String project) {
        LocaleString result = new LocaleString(text);
        result.put("en_US", text);
        return result;
    }
}
