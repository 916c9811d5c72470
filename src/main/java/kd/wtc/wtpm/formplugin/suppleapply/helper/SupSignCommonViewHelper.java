/*
 * List steps shared by the supplement and sign-card lists: showing a time of day kept as seconds,
 * keeping the searched sign-date range within the days the bill parameter allows, and refusing a
 * new batch task while the bill's previous one is still running.
 */
package kd.wtc.wtpm.formplugin.suppleapply.helper;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCCacheUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskService;

import org.apache.commons.lang3.math.NumberUtils;

public final class SupSignCommonViewHelper {

    private SupSignCommonViewHelper() {
    }

    /** A supplement time column shows "HH:mm"; -1 (no time) shows nothing. */
    public static void packageSuppleWorkTime(PackageDataEvent args) {
        Object value = args.getFormatValue();
        if (args.getSource() instanceof AbstractColumnDesc && value instanceof Number
                && ((AbstractColumnDesc) args.getSource()).getKey().endsWith("suppleworktime")) {
            int seconds = ((Number) value).intValue();
            args.setFormatValue(seconds < 0 ? "" : LocalTime.ofSecondOfDay(seconds).format(DateTimeFormatter.ofPattern("HH:mm")));
        }
    }

    /**
     * A searched range on dateField that starts before the earliest sign date the bill parameter
     * allows (today minus its sign-card days) is moved to start on that date.
     */
    public static void handleSupSignDateFilterRange(IFormView view, FilterContainerSearchClickArgs args,
                                                    BillSystemParamConfigEnum config, String dateField) {
        List<Object> range = args.getFilterValues().get(dateField);
        if (range == null || range.isEmpty() || !(range.get(0) instanceof Date)) {
            return;
        }
        int maxDays = SystemParamQueryUtil.getBillSystemParam().getSignCardMaxDate();
        Date minDate = WTCDateUtils.getZeroDate(WTCDateUtils.getCustomDate(new Date(), -maxDays));
        if (((Date) range.get(0)).before(minDate)) {
            range.set(0, minDate);
        }
    }

    /** False, with a tip, while the task last started for the bill has not ended. */
    public static boolean checkBillTaskIsFinished(long billId, IFormView view, String taskCategory) {
        String taskId = WTCCacheUtils.getCache().get(WTCCacheUtils.getKey("wtpm", BillApplyTaskService.getTaskCacheKey(billId)));
        if (WTCStringUtils.isEmpty(taskId)) {
            return true;
        }
        WTCCalTaskEntity task = WTCTaskServiceHelper.loadTaskByTaskId(taskCategory, NumberUtils.toLong(taskId),
                WTCTaskRepository.NO_CUSTOM_CONDITION);
        if (task == null || task.getTaskStatus().isEnd()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("该单据有正在执行的任务，请稍后再试。", "SupSignCommonViewHelper_0", "wtc-wtpm-formplugin"));
        return false;
    }
}
