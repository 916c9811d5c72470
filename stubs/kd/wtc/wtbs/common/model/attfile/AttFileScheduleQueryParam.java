// Sibling-module replacement (kd.wtc.wtbs): a file BO and a date range for a schedule query
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;

public class AttFileScheduleQueryParam {
    private Long boId;
    private Date startDate;
    private Date endDate;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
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

    /** TRUE loads the referenced records (e.g. "tz") as full objects; the store always returns full objects. */
    public void setLoad(Boolean load) {
    }
}
