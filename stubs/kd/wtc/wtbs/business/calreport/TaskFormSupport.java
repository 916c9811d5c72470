// Sibling-module replacement (kd.wtc.wtbs): display text of a task's time cost.
package kd.wtc.wtbs.business.calreport;

import kd.bos.dataentity.resource.ResManager;

public class TaskFormSupport {
    private static final TaskFormSupport INSTANCE = new TaskFormSupport();

    public static TaskFormSupport getInstance() {
        return INSTANCE;
    }

    /** @param cost milliseconds; e.g. 3723000 gives "1小时2分3秒" */
    public String getTimeCostStr(long cost) {
        long seconds = cost / 1000;
        StringBuilder sb = new StringBuilder();
        if (seconds >= 3600) {
            sb.append(seconds / 3600).append(ResManager.loadKDString("小时", "TaskFormSupport_0", "wtc-wtbs-business"));
        }
        if (seconds >= 60) {
            sb.append(seconds % 3600 / 60).append(ResManager.loadKDString("分", "TaskFormSupport_1", "wtc-wtbs-business"));
        }
        return sb.append(seconds % 60).append(ResManager.loadKDString("秒", "TaskFormSupport_2", "wtc-wtbs-business")).toString();
    }
}
