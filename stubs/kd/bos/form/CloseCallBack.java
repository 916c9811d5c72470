// Platform stand-in: whom to call back (closedCallBack with this action id) when the opened form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;
    private String className;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** Calls back the opener's plugin of that class. */
    public CloseCallBack(String className, String actionId) {
        this((IFormPlugin) null, actionId);
        this.className = className;
    }

    public String getClassName() {
        return plugin == null ? className : plugin.getClass().getName();
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
