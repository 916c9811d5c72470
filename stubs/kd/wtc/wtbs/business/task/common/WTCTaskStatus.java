// Sibling-module replacement (kd.wtc.wtbs): task status codes as stored in the task records' taskstatus.
package kd.wtc.wtbs.business.task.common;

import kd.bos.dataentity.resource.ResManager;

public enum WTCTaskStatus {
    NEW("NEW", false), RUNNING("RUNNING", false), TERMINATING("TERMINATING", false),
    ALL_FINISHED("ALL_FINISHED", true), TERMINATED("TERMINATED", true);

    private final String code;
    private final boolean end;

    WTCTaskStatus(String code, boolean end) {
        this.code = code;
        this.end = end;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnd() {
        return end;
    }

    public String getDesc() {
        switch (this) {
            case NEW:
                return ResManager.loadKDString("新建", "WTCTaskStatus_0", "wtc-wtbs-business");
            case RUNNING:
                return ResManager.loadKDString("运行中", "WTCTaskStatus_1", "wtc-wtbs-business");
            case TERMINATING:
                return ResManager.loadKDString("终止中", "WTCTaskStatus_2", "wtc-wtbs-business");
            case ALL_FINISHED:
                return ResManager.loadKDString("全部完成", "WTCTaskStatus_3", "wtc-wtbs-business");
            default:
                return ResManager.loadKDString("已终止", "WTCTaskStatus_4", "wtc-wtbs-business");
        }
    }

    /** The status with that code (ignoring case), or null. */
    public static WTCTaskStatus of(String code) {
        for (WTCTaskStatus status : values()) {
            if (status.code.equalsIgnoreCase(code)) {
                return status;
            }
        }
        return null;
    }
}
