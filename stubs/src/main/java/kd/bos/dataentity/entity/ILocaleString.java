/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a text per locale (locale -> text).
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text of the current locale (zh_CN in the stand-in), else the first one. */
    String getLocaleValue();
}
