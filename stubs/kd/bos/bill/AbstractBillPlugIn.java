// Platform stand-in: base of bill plugins (the bill hooks live on AbstractFormPlugin).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
