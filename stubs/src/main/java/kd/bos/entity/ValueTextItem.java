/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a value with its display text.
 */
package kd.bos.entity;

public class ValueTextItem {

    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return value + ":" + text;
    }
}
