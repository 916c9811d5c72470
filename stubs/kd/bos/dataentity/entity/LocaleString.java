// Platform stand-in: a multi-language text
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString {
    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        values.put(Lang.get().toString(), value);
    }

    public static LocaleString fromMap(Map<?, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> s.values.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return s;
    }

    /** Text of the current language, else the first one. */
    public String getLocaleValue() {
        String v = values.get(Lang.get().toString());
        return v != null || values.isEmpty() ? v : values.values().iterator().next();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
