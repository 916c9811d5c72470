// Sibling-module replacement (kd.wtc.wtbs): where task records are kept (a plain entity in the store).
package kd.wtc.wtbs.business.task.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WTCTaskRepository {
    /** No extra condition when loading a task. */
    public static final QFilter NO_CUSTOM_CONDITION = null;
    /** Entity of the task records: category, type, caption, params (JSON), taskstatus. */
    public static final String TASK_ENTITY = "wtbs_task";

    /** The task record with that id passing the extra condition, or null. */
    public static DynamicObject load(long taskId, QFilter condition) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(TASK_ENTITY, null,
                new QFilter[]{new QFilter("id", "=", taskId), condition}, null);
        return rows.length == 0 ? null : rows[0];
    }

    public static void save(DynamicObject task) {
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
