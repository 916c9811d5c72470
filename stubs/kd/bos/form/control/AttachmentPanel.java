// Platform stand-in: the attachment panel of a bill (this stand-in keeps no attachments).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPanel extends Control {
    public List<Object> getAttachmentData() {
        return new ArrayList<>();
    }
}
