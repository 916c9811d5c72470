// Sibling-module replacement (kd.wtc.wtbs): the abnormal (exception) record an application starts from
package kd.wtc.wtbs.common.model.mobile;

import java.io.Serializable;

public class AbnormalDealModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String abnormalDate;
    private final AbnormalDetail selectedAbnormal;

    public AbnormalDealModel(String abnormalDate, AbnormalDetail selectedAbnormal) {
        this.abnormalDate = abnormalDate;
        this.selectedAbnormal = selectedAbnormal;
    }

    /** "yyyy-MM-dd". */
    public String getAbnormalDate() {
        return abnormalDate;
    }

    /** The selected detail, or null. */
    public AbnormalDetail getSelectedAbnormal() {
        return selectedAbnormal;
    }

    public static class AbnormalDetail implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String shouldCardTime;
        private final String abnormalTime;
        private final String cardType;

        public AbnormalDetail(String shouldCardTime, String abnormalTime, String cardType) {
            this.shouldCardTime = shouldCardTime;
            this.abnormalTime = abnormalTime;
            this.cardType = cardType;
        }

        /** "yyyy-MM-dd HH:mm:ss" or empty. */
        public String getShouldCardTime() {
            return shouldCardTime;
        }

        /** "HH:mm[:ss]". */
        public String getAbnormalTime() {
            return abnormalTime;
        }

        /** "on" or "off". */
        public String getCardType() {
            return cardType;
        }
    }
}
