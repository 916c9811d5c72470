// Sibling-module replacement (kd.wtc.wtbs): what a task progress form is opened with (task type, caption, parameters).
package kd.wtc.wtbs.business.formtask;

import java.util.Map;

import kd.bos.form.CloseCallBack;

public class WTCTaskForm {
    private String type;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canStop;
    private boolean canBackground;
    private Map<String, Object> customParams;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    /** Row-click handler of the real progress form; the plain progress form has no row click. */
    public void setClickClassName(String clickClassName) {
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
