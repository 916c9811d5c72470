// Sibling-module replacement (kd.hr.hbp): base of HR dynamic-form plugins; adds nothing to the platform base.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
