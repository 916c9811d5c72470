// Platform stand-in: language codes
package kd.bos.lang;

public enum Lang {
    en_US, zh_CN, zh_TW;

    /** The current language. */
    public static Lang get() {
        return zh_CN;
    }
}
