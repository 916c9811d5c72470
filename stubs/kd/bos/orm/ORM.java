// Platform stand-in: ORM handle (id generation)
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return Store.newId();
    }
}
