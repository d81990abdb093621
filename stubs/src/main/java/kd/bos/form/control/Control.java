/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a control of a form, found by its key. Click listeners get the
 * control as event source. describe adds what the control shows to the host's report.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Host use: called once when the form creates the control from its spec. */
    public void init(String key, IFormView view, JSONObject spec) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host use: a user click. */
    public void click() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
    }

    /** Host use: adds what this control shows, one line per key. */
    public void describe(Map<String, String> out) {
    }
}
