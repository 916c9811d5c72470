// Sibling-module replacement (kd.hr.hbp): base of HR data edit plugins; adds nothing to the platform bill base.
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRDataBaseEdit extends AbstractBillPlugIn {
}
