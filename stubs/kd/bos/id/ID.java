// Platform stand-in: id generator
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
