// Platform stand-in: how and with what a form is opened (form id, status, custom params, callback, page ids).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private static int pages;
    private String formId;
    private String caption;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String pageId = "page" + (++pages);
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String checkRightAppId;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showClose = true;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        this.customParams = params == null ? new LinkedHashMap<>() : params;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /** Copies everything this parameter holds into another one (the host gives a form its kind's parameter type). */
    public void copyTo(FormShowParameter to) {
        to.formId = formId;
        to.caption = caption;
        to.customParams = customParams;
        to.status = status;
        to.openStyle = openStyle;
        to.closeCallBack = closeCallBack;
        to.pageId = pageId;
        to.parentPageId = parentPageId;
        to.rootPageId = rootPageId;
        to.appId = appId;
        to.checkRightAppId = checkRightAppId;
        to.hasRight = hasRight;
        to.showTitle = showTitle;
        to.showClose = showClose;
    }
}
