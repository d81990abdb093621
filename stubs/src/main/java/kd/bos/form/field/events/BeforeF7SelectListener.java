/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: hears a basedata F7 list about to open.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
