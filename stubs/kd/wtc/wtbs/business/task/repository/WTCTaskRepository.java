// Sibling-module replacement (kd.wtc.wtbs): where task records are kept (a plain entity in the store).
package kd.wtc.wtbs.business.task.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCTaskRepository {
    /** No extra condition when loading a task. */
    public static final QFilter NO_CUSTOM_CONDITION = null;
    /** Entity of the task records: category, type, caption, params (JSON), taskstatus. */
    public static final String TASK_ENTITY = "wtbs_task";
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper(TASK_ENTITY);

    /** The task record with that id passing the extra condition, or null. */
    public static DynamicObject load(long taskId, QFilter condition) {
        return TASKS.loadDynamicObject(new QFilter[]{new QFilter("id", "=", taskId), condition});
    }

    public static void save(DynamicObject task) {
        TASKS.saveOne(task);
    }
}
