/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the edit of a date field, with its selectable range.
 */
package kd.bos.form.field;

import java.util.Date;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class DateEdit extends Control {

    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public void describe(Map<String, String> out) {
        if (minDate != null || maxDate != null) {
            out.put("range." + key, FormView.text(minDate) + " .. " + FormView.text(maxDate));
        }
    }
}
