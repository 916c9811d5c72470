// Sibling-module replacement (kd.wtc.wtbs): conditions of an attendance-file query
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

public class AttFileQueryParam {
    private String properties;
    private Set<Long> setBoIds;
    private Set<String> attStatus;
    private Set<String> usableStatus;

    /** This stand-in keeps no permissions, so there is nothing to check. */
    public void setAuthCheck(Boolean authCheck) {
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<String> getAttStatus() {
        return attStatus;
    }

    /** null means no attendance-status condition. */
    public void setAttStatus(Set<String> attStatus) {
        this.attStatus = attStatus;
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }
}
