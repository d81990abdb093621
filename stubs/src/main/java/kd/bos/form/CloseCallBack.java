/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: names the plug-in and the action id that receive a child
 * form's returned data when it closes.
 */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
