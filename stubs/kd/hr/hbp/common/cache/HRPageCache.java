// Sibling-module replacement (kd.hr.hbp): typed reader over a page cache (values are JSON text).
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public <T> T get(String key, Class<T> clazz) {
        String value = pageCache.get(key);
        return value == null || value.isEmpty() ? null : JSON.parseObject(value, clazz);
    }
}
