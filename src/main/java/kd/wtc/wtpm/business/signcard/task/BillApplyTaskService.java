/*
 * Builds the cache key that marks a bill with a batch task, for example billapplytask_42 for bill
 * 42.
 */
package kd.wtc.wtpm.business.signcard.task;

/**
 * 批量申请单后台任务
 */
public final class BillApplyTaskService {

    private BillApplyTaskService() {
    }

    /**
     * 标记某张单据有批量任务在执行的缓存键（调用方再按应用包装）
     */
    public static String getTaskCacheKey(long billId) {
        return "billapplytask_" + billId;
    }
}
