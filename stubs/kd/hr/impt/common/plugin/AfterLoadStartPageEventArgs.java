// Sibling-module replacement (kd.hr.impt): import start page loaded; the plugin may leave extParams for the validators.
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {
    private final String pageId;
    private String extParams;

    public AfterLoadStartPageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    /** Page id of the view that launched the import. */
    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
