// Sibling-module replacement (kd.wtc.wtbs): attendance-bill system parameters
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParam {
    private final int signCardMaxDate;
    private final boolean accessTagMustInput;
    private final boolean allowSignFuture;

    public BillSystemParam(int signCardMaxDate, boolean accessTagMustInput, boolean allowSignFuture) {
        this.signCardMaxDate = signCardMaxDate;
        this.accessTagMustInput = accessTagMustInput;
        this.allowSignFuture = allowSignFuture;
    }

    /** How many days back a sign-card date may go. */
    public int getSignCardMaxDate() {
        return signCardMaxDate;
    }

    /** Whether the in/out tag (accesstag) of a sign is required. */
    public boolean isAccessTagMustInput() {
        return accessTagMustInput;
    }

    /** Whether a supplementary-sign date may lie in the future. */
    public boolean isAllowSignFuture() {
        return allowSignFuture;
    }
}
