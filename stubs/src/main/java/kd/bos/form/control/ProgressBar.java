/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a progress bar.
 */
package kd.bos.form.control;

import java.util.Map;

public class ProgressBar extends Control {

    private Integer percent;

    public void setPercent(int percent) {
        this.percent = percent;
    }

    @Override
    public void describe(Map<String, String> out) {
        if (percent != null) {
            out.put("progress." + key, percent + "%");
        }
    }
}
