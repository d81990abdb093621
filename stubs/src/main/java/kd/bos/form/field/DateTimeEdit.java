/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the edit of a date-time field.
 */
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
