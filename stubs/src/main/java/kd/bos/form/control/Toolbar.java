/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a toolbar; its items and their operations come from the form's
 * "toolbars" spec.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();
    private JSONObject items;

    @Override
    public void init(String key, IFormView view, JSONObject spec) {
        super.init(key, view, spec);
        items = spec.getJSONObject("items");
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /**
     * Host use: a user clicks an item: beforeItemClick (cancel stops), itemClick, then the
     * operation bound to the item, if any.
     */
    public void clickItem(String itemKey) {
        String operation = items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(event);
        }
        if (operation != null) {
            view.invokeOperation(operation);
        }
    }
}
