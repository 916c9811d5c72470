/*
 * Row provider of the change-history list. The rows are the bills of the chain as the opener's
 * filter selects them; the hyperlink handler reloads each clicked bill itself, so the default
 * fields and query are kept.
 */
package kd.wtc.wtpm.formplugin.suppleapply.change;

import kd.bos.mvc.list.ListDataProvider;

public class SupSignBillChangeListProvider extends ListDataProvider {
}
