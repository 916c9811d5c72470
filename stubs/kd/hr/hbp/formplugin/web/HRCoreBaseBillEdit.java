// Sibling-module replacement (kd.hr.hbp): base of HR bill edit plugins (also created by the import engine with no view).
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRCoreBaseBillEdit extends AbstractBillPlugIn {
}
