// Platform stand-in: saves records to the in-memory store
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Stores each record (new ids are set on the passed objects and their entry rows); returns the pks. */
    public static Object[] save(DynamicObject[] rows) {
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Store.save(rows[i]);
            pks[i] = rows[i].getPkValue();
        }
        return pks;
    }
}
