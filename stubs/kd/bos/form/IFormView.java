// Platform stand-in: the view of an open form as plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    String getEntityId();

    void close();

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrorNotification(String msg);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showOperationResult(OperationResult result, String opName);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int millis);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView();

    void updateView(String key);
}
