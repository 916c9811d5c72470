/*
 * Resubmits card matching for a set of attendance files over a date range. It builds a wtpm_match
 * task and hands it to the distributed task helper. The file version ids are first turned into
 * business ids, which is what the task parameters carry.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

/**
 * 刷卡数据重新匹配
 */
public class SignCardService {

    public SignCardService() {
    }

    /**
     * 为这些人员、考勤档案在[startDate, endDate]内的刷卡发起取卡匹配任务（wtpm_match），
     * 任务按已保存的刷卡点标签调整日志重新匹配
     *
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @param employeeIds 人员
     * @param attFileIds  考勤档案（版本id）
     * @param matchSource 发起来源，1为手工调整标签
     */
    public void startMatch(Date startDate, Date endDate, List<Long> employeeIds, List<Long> attFileIds, int matchSource) {
        DynamicObject[] attFiles = new HRBaseServiceHelper("wtp_attfilebase")
                .query("boid,org", new QFilter[]{new QFilter("id", "in", attFileIds)});
        Set<Long> attFileBoIds = new HashSet<>(attFiles.length);
        for (DynamicObject attFile : attFiles) {
            attFileBoIds.add(attFile.getLong("boid"));
        }
        // The org comes from the first version returned; when no versions are found it falls back
        // to 0.
        long orgId = attFiles.length == 0 ? 0L : attFiles[0].getLong("org.id");
        WTCTaskForm taskForm = new WTCTaskForm();
        taskForm.setType("wtpm_match");
        taskForm.setCaption(CardMatchKDString.taskCaption());
        // A null version makes this a new task, and it carries no admin-org or exclusion limits.
        taskForm.setCustomParams(CardMatchHelper.getTaskCustomParams(orgId, startDate, endDate, null, null, attFileBoIds, null));
        WTCDistributeTaskHelper.submitTask("wtpm_match", taskForm);
    }
}
