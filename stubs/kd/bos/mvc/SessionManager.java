// Platform stand-in: the current session, which finds open pages by id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }
}
