// Sibling-module replacement (kd.wtc.wtbs): attendance-file queries over wtp_attfilebase
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public class AttFileQueryServiceImpl {
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Current versions of the files with those BO ids and usable / attendance statuses (null = any). */
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        if (param.getSetBoIds() != null) {
            filters.add(new QFilter("boid", "in", param.getSetBoIds()));
        }
        if (param.getUsableStatus() != null) {
            filters.add(new QFilter("usablestatus", "in", param.getUsableStatus()));
        }
        if (param.getAttStatus() != null) {
            filters.add(new QFilter("attstatus", "in", param.getAttStatus()));
        }
        return Arrays.asList(helper.query(fields(param.getProperties()), filters.toArray(new QFilter[0])));
    }

    /**
     * Current versions whose affiliate admin org is in the given set, whose BO is not excluded, and that
     * pass the extra filter. This stand-in keeps no data permissions, so the form/app/field permission
     * adds no condition.
     */
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int start, int size) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        if (param.getAffiliateAdminOrgSetIds() != null) {
            filters.add(new QFilter("affiliateadminorg", "in", param.getAffiliateAdminOrgSetIds()));
        }
        if (param.getBoDelSetIds() != null) {
            filters.add(new QFilter("boid", "not in", param.getBoDelSetIds()));
        }
        filters.add(param.getqFilter());
        DynamicObject[] rows = helper.query(fields(param.getProperties()), filters.toArray(new QFilter[0]));
        int from = Math.min(Math.max(start, 0), rows.length);
        int to = (int) Math.min((long) from + Math.max(size, 0), rows.length);
        return new Page<>(new ArrayList<>(Arrays.asList(rows).subList(from, to)));
    }

    /**
     * Limits the file F7 to the HR orgs the user may use for that entity and app. This stand-in keeps
     * no org permissions, so every org is allowed and no filter is added.
     */
    public void setFileF7OrgPerm(FormShowParameter parameter, String entityNumber, String appId) {
    }

    private static String fields(String properties) {
        return properties == null || properties.isEmpty() ? "id" : "id," + properties;
    }
}
