/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the box showing the selected items; addItems shows exactly the
 * given items.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<ValueTextItem> newItems) {
        items = new ArrayList<>(newItems);
    }

    /** Host use: the user removes one item (value given) or all items (value null). */
    public void remove(String value) {
        if (value != null && !items.removeIf(item -> value.equals(item.getValue()))) {
            throw new IllegalArgumentException("the box shows no item " + value);
        } else if (value == null) {
            items.clear();
        }
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener listener : value != null ? removeListeners : removeAllListeners) {
            listener.RemoveClick(event);
        }
    }

    @Override
    public void describe(Map<String, String> out) {
        List<String> texts = new ArrayList<>();
        for (ValueTextItem item : items) {
            texts.add(item.getText() + " (" + item.getValue() + ")");
        }
        out.put("box." + key, String.join(", ", texts));
    }
}
