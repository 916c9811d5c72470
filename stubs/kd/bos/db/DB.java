// Platform stand-in: database helpers (ids come from the in-memory store)
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
