// Platform stand-in: in-memory data locks on (data id, entity, operation); a second require fails
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex {
    private static final Map<String, Long> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock for the current user; false when it is already held. */
    public boolean require(String dataId, String entityNumber, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.putIfAbsent(dataId + "|" + entityNumber + "|" + operationKey, RequestContext.get().getCurrUserId()) == null;
        }
    }

    /** Frees the lock; false when it was not held. */
    public boolean release(String dataId, String entityNumber, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(dataId + "|" + entityNumber + "|" + operationKey) != null;
        }
    }

    /** Id of the user holding the lock, or null. */
    public Long getLockUser(String dataId, String entityNumber, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.get(dataId + "|" + entityNumber + "|" + operationKey);
        }
    }

    /** Frees every lock (Store.clear, tests). */
    public static void releaseAll() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }
}
