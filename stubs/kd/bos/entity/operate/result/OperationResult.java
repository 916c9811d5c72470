// Platform stand-in: the result of an operation
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Folds the other result in: success only if both succeeded; pks and errors are added. */
    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        success = success && other.success;
        if (other.message != null && !other.message.isEmpty()) {
            message = message == null || message.isEmpty() ? other.message : message + "\n" + other.message;
        }
        successPkIds.addAll(other.successPkIds);
        validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", pks=" + successPkIds + ", message=" + message
                + ", errors=" + validateResult.getValidateErrors() + "}";
    }
}
