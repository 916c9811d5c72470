// Platform stand-in: common supertype of form and list plugins (target of CloseCallBack / ConfirmCallBackListener).
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    IFormView getView();

    void setView(IFormView view);

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
