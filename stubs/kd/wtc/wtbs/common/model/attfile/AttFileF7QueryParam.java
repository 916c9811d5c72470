// Sibling-module replacement (kd.wtc.wtbs): conditions of a permission-aware attendance-file query
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class AttFileF7QueryParam {
    private String properties;
    private Set<Long> affiliateAdminOrgSetIds;
    private Set<Long> boDelSetIds;
    private String formId;
    private QFilter qFilter;

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Set<Long> getAffiliateAdminOrgSetIds() {
        return affiliateAdminOrgSetIds;
    }

    public void setAffiliateAdminOrgSetIds(Set<Long> affiliateAdminOrgSetIds) {
        this.affiliateAdminOrgSetIds = affiliateAdminOrgSetIds;
    }

    public Set<Long> getBoDelSetIds() {
        return boDelSetIds;
    }

    public void setBoDelSetIds(Set<Long> boDelSetIds) {
        this.boDelSetIds = boDelSetIds;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** App and field of the data permission; this stand-in keeps no data permissions. */
    public void setAppId(String appId) {
    }

    public void setPermField(String permField) {
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
