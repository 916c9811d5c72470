/*
 * Request of a batch bill-apply task. It is serialised to JSON into the task's custom params, so
 * each getter's property name becomes a parameter key.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.io.Serializable;
import java.util.Date;

/**
 * Plain bean with no validation: each setter stores its argument as given, so a field never set
 * stays null, or 0 for the two long ids.
 */
public class ApplyReqVo implements Serializable {

    /**
     * Fixed serial version; Java serialisation compares it with the class when a stored instance
     * is read back, so it must change if the field set changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset bill id reads as 0 rather than null; the same holds for orgId.
     */
    private long billId;
    private long orgId;
    /**
     * Both dates are kept as the Date objects passed in, and the getters return them, so changing
     * a returned Date changes this request.
     */
    private Date startDate;
    private Date endDate;
    private String entityId;
    private String taskCategory;
    private String billNo;
    private String opType;
    private String targetBillStatus;
    /**
     * Kept as text rather than boolean, so an unset value stays null and is distinct from any
     * value set.
     */
    private String dataChanged;
    private String opSource;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getTargetBillStatus() {
        return targetBillStatus;
    }

    public void setTargetBillStatus(String targetBillStatus) {
        this.targetBillStatus = targetBillStatus;
    }

    public String getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(String dataChanged) {
        this.dataChanged = dataChanged;
    }

    public String getOpSource() {
        return opSource;
    }

    public void setOpSource(String opSource) {
        this.opSource = opSource;
    }
}
