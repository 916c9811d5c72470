// Platform stand-in: resource texts; returns the default text, placeholders (%s or {0}) filled from args
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String resourceId, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return text.contains("%") ? String.format(text, args) : MessageFormat.format(text.replace("'", "''"), args);
    }
}
