// Sibling-module replacement (kd.hr.hbp): base of HR data list plugins; adds nothing to the platform list base.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
