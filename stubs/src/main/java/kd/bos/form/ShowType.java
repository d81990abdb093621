/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: how a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    Modal
}
