/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a text label.
 */
package kd.bos.form.control;

import java.util.Map;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void describe(Map<String, String> out) {
        if (text != null) {
            out.put("label." + key, text);
        }
    }
}
