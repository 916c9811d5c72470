// Sibling-module replacement (kd.wtc.wtbs): typed reads of a view's page cache
package kd.wtc.wtbs.common.util;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRPageCache;

public class WTCPageCache {
    private final IFormView view;

    public WTCPageCache(IFormView view) {
        this.view = view;
    }

    public String get(String key) {
        return view.getPageCache().get(key);
    }

    /** The cached JSON text parsed into clazz, or null when the key is absent. */
    public <T> T get(String key, Class<T> clazz) {
        return new HRPageCache(view.getPageCache()).get(key, clazz);
    }
}
