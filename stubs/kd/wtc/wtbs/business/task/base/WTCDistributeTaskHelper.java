// Sibling-module replacement (kd.wtc.wtbs): plain stand-in of the distributed task service; records tasks, runs none.
package kd.wtc.wtbs.business.task.base;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.common.util.third.util.ObjectUtils;

public class WTCDistributeTaskHelper {
    /** Form shown while a task runs; closing it calls the caller back. */
    public static final String PROGRESS_FORM = "wtbs_taskprogress";

    /**
     * Submits the task as submitTask does, leaves taskId (or, when the check fails, errMsg) in the caller's page
     * cache and shows the progress form with the callback.
     */
    public static void showProgress(IFormView view, CloseCallBack closeCallBack, String caption, String taskCategory,
            WTCTaskForm taskForm) {
        IPageCache pageCache = view.getPageCache();
        pageCache.remove("taskId");
        pageCache.remove("errMsg");
        pageCache.remove("warnMsg");
        taskForm.setCaption(caption);
        FormShowParameter parameter = new FormShowParameter();
        Map<String, Object> errMsg = check(taskCategory, taskForm);
        if (errMsg != null) {
            pageCache.put("errMsg", JSON.toJSONString(errMsg));
        } else {
            String taskId = String.valueOf(save(taskCategory, taskForm));
            pageCache.put("taskId", taskId);
            parameter.setCustomParam("taskId", taskId);
        }
        parameter.setFormId(PROGRESS_FORM);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("canStop", taskForm.isCanStop());
        parameter.setCustomParam("canBackground", taskForm.isCanBackground());
        parameter.setCloseCallBack(closeCallBack != null ? closeCallBack : taskForm.getCloseCallBack());
        view.showForm(parameter);
    }

    /** Records the task (category, type, caption, params as JSON) as running; null when its check fails. */
    public static Long submitTask(String taskCategory, WTCTaskForm taskForm) {
        return check(taskCategory, taskForm) != null ? null : save(taskCategory, taskForm);
    }

    /** Marks the task terminated. */
    public static void terminateTask(Long taskId, String taskCategory) {
        DynamicObject task = taskId == null ? null : WTCTaskRepository.load(taskId, WTCTaskRepository.NO_CUSTOM_CONDITION);
        if (task != null) {
            task.set("taskstatus", WTCTaskStatus.TERMINATED.getCode());
            WTCTaskRepository.save(task);
        }
    }

    /** A match task needs attendance files: picked people or admin orgs. */
    private static Map<String, Object> check(String taskCategory, WTCTaskForm taskForm) {
        Map<String, Object> params = taskForm.getCustomParams();
        if (!"wtpm_match".equals(taskCategory) || params != null
                && (ObjectUtils.isNotEmpty(params.get("attFileBoIds")) || ObjectUtils.isNotEmpty(params.get("adminOrgSet")))) {
            return null;
        }
        Map<String, Object> errMsg = new HashMap<>(2);
        errMsg.put("msgType", "notAttFiles");
        errMsg.put("msg", ResManager.loadKDString("没有需要匹配的考勤档案。", "WTCDistributeTaskHelper_0", "wtc-wtbs-business"));
        return errMsg;
    }

    private static Long save(String taskCategory, WTCTaskForm taskForm) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(WTCTaskRepository.TASK_ENTITY);
        task.set("category", taskCategory);
        task.set("type", taskForm.getType());
        task.set("caption", taskForm.getCaption());
        task.set("params", JSON.toJSONString(taskForm.getCustomParams()));
        task.set("taskstatus", WTCTaskStatus.RUNNING.getCode());
        WTCTaskRepository.save(task);
        return task.getLong("id");
    }
}
