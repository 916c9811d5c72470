// Sibling-module replacement (kd.wtc.wtbs): reads task records written by WTCDistributeTaskHelper.
package kd.wtc.wtbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;

public class WTCTaskServiceHelper {
    /** The task with its stored status, or null when there is no such task. */
    public static WTCCalTaskEntity loadTaskByTaskId(String category, long taskId, QFilter condition) {
        DynamicObject task = WTCTaskRepository.load(taskId, condition);
        return task == null ? null : new WTCCalTaskEntity(WTCTaskStatus.of(task.getString("taskstatus")));
    }
}
