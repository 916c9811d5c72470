// Platform stand-in: how and where a form is shown.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss css;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.css = css;
    }

    /** " size=WxH" when a dialog size was set, else "". */
    public String size() {
        return css == null ? "" : " size=" + css.width + "x" + css.height;
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
    }

    public void setClientShowType(ShowType showType) {
    }
}
