// Platform stand-in: inline size of a dialog.
package kd.bos.form;

public class StyleCss {
    String width;
    String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
