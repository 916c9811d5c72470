// Sibling-module replacement (kd.wtc.wtbs): a loaded task and its status.
package kd.wtc.wtbs.business.caltask.common;

import kd.wtc.wtbs.business.task.common.WTCTaskStatus;

public class WTCCalTaskEntity {
    private final WTCTaskStatus taskStatus;

    public WTCCalTaskEntity(WTCTaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public WTCTaskStatus getTaskStatus() {
        return taskStatus;
    }
}
