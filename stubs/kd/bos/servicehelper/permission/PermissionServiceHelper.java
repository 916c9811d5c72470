// Platform stand-in: the permission service; no data rule is configured for any user
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** The user's data rule on the basedata property propKey of the entity under the app; null when none is configured. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey) {
        return null;
    }
}
