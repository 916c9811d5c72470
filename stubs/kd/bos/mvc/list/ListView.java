// Platform stand-in: the view of a list form: list hooks, rows fetched from the store, selection, hyperlinks, list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

/**
 * A list form F (formId) showing the bills of B (billFormId). Its metadata is B's with F's controls and operations added
 * (and the grid "billlistap"); its plugins are F's listPlugins, else B's. After the form hooks it fires filterContainerInit,
 * beforeCreateListColumns and then fetches: setFilter, beforeCreateListDataProvider, getListFields, getData, packageData.
 */
public class ListView extends BaseView implements IListView {
    public static final String OP_COLUMN = "listoperationcolumnap";
    private final String billFormId;
    private final FormMeta formMeta;
    private final List<AbstractColumnDesc> columns = new ArrayList<>();
    /** Values picked in the filter panel, by field ("org" goes to the main-org filter). */
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusPk;

    public ListView(ListShowParameter p, IFormView parent) {
        super(p, parent);
        formMeta = meta;
        billFormId = p.getBillFormId() == null ? p.getFormId() : p.getBillFormId();
        FormMeta bill = Metadata.get(billFormId);
        if (bill != null) {
            FormMeta m = new FormMeta();
            m.number = bill.number;
            m.name = formMeta != null && formMeta != bill ? formMeta.name : bill.name;
            m.kind = bill.kind;
            m.store = bill.store;
            m.fields = bill.fields;
            m.controls.addAll(bill.controls);
            m.operations.putAll(bill.operations);
            m.opTypes.putAll(bill.opTypes);
            if (formMeta != null) {
                m.controls.addAll(formMeta.controls);
                m.operations.putAll(formMeta.operations);
                m.opTypes.putAll(formMeta.opTypes);
            }
            meta = m;
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    protected List<String> pluginClasses() {
        if (formMeta != null && !formMeta.listPlugins.isEmpty()) {
            return formMeta.listPlugins;
        }
        FormMeta bill = Metadata.get(billFormId);
        return bill == null ? Collections.<String>emptyList() : bill.listPlugins;
    }

    private void fireList(Consumer<AbstractListPlugin> hook) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                hook.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected boolean hasControl(String key) {
        return "billlistap".equals(key) || super.hasControl(key);
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    /** beforeBindData / afterBindData, then the filter panel, the columns and the first fetch. */
    @Override
    protected void bindData() {
        super.bindData();
        if (meta == null) {
            return;
        }
        columns.clear();
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (Map.Entry<String, Object> f : meta.fields.entrySet()) {
            if (!(f.getValue() instanceof Map)) {
                String type = f.getValue().toString();
                filterColumns.add(new FilterColumn(type.startsWith("basedata") ? f.getKey() + ".name" : f.getKey()));
                FormMeta target = type.startsWith("basedata:") ? Metadata.get(type.substring(9)) : null;
                for (Map.Entry<String, Object> g : target == null ? Collections.<String, Object>emptyMap().entrySet() : target.fields.entrySet()) {
                    if (g.getValue().toString().startsWith("basedata:")) {   // a basedata of the basedata: "datetype.dateproperty.name"
                        filterColumns.add(new FilterColumn(f.getKey() + "." + g.getKey() + ".name"));
                    }
                }
                columns.add(new AbstractColumnDesc(f.getKey()) {
                });
            }
        }
        List<String> dropped = new ArrayList<>();
        filterColumns.forEach(c -> dropped.add(c.getFieldName()));
        FilterContainerInitArgs fi = new FilterContainerInitArgs(filterColumns);
        fireList(p -> p.filterContainerInit(fi));
        fi.getCommonFilterColumns().forEach(c -> dropped.remove(c.getFieldName()));
        if (!dropped.isEmpty()) {
            Host.show(this, "filter columns dropped " + dropped);
        }
        for (FilterColumn c : fi.getCommonFilterColumns()) {
            if (c.getDefaultValue() != null) {
                String field = c.getFieldName().endsWith(".name")
                        ? c.getFieldName().substring(0, c.getFieldName().length() - 5) : c.getFieldName();
                String v = c.getDefaultValue();
                filterValues.put(field, new ArrayList<>(Arrays.asList((Object) (v.matches("-?\\d{1,18}") ? Long.valueOf(v) : v))));
                Host.show(this, "filter default " + c.getFieldName() + " = " + c.getDefaultValue());
            }
        }
        if (meta.controls.contains(OP_COLUMN)) {
            columns.add(new AbstractColumnDesc(OP_COLUMN) {
            });
        }
        BeforeCreateListColumnsArgs bc = new BeforeCreateListColumnsArgs(columns);
        fireList(p -> p.beforeCreateListColumns(bc));
        refresh();
    }

    /** Values picked in the filter panel for that field ("org": ids), empty when none. */
    public List<Object> getFilterValues(String field) {
        List<Object> v = filterValues.get(field);
        return v == null ? new ArrayList<>() : new ArrayList<>(v);
    }

    /** The user picks values in the filter panel (none = clear it) and presses search: filterContainerSearchClick, refetch. */
    public void search(String field, List<Object> values) {
        if (values == null || values.isEmpty()) {
            filterValues.remove(field);
        } else {
            filterValues.put(field, new ArrayList<>(values));
        }
        Host.show(this, "search " + field + " = " + Host.text(values));
        FilterContainerSearchClickArgs a = new FilterContainerSearchClickArgs(filterValues);
        fireList(p -> p.filterContainerSearchClick(a));
        refresh();
    }

    /** Values of a field as a filter: a date range [from, to] (either may be null), else "in". */
    private static QFilter panelFilter(String field, List<Object> values) {
        if (values.isEmpty()) {
            return null;
        }
        if (!(values.get(0) instanceof Date || values.size() == 2 && values.get(1) instanceof Date)) {
            return new QFilter(field, "in", values);
        }
        Object to = values.size() > 1 ? values.get(1) : null;
        if (values.get(0) == null) {
            return to == null ? null : new QFilter(field, "<=", to);
        }
        QFilter f = new QFilter(field, ">=", values.get(0));
        return to == null ? f : f.and(new QFilter(field, "<=", to));
    }

    /** Refetches the rows: setFilter, beforeCreateListDataProvider, getListFields, getData, packageData per cell. */
    public void refresh() {
        if (meta == null || isClosed()) {
            return;
        }
        ListFilterParameter lfp = ((ListShowParameter) param).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(lfp.getQFilters());
        if (lfp.getFilter() != null) {
            filters.add(lfp.getFilter());
        }
        QFilter mainOrg = null;
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            QFilter f = panelFilter(e.getKey(), e.getValue());
            if ("org".equals(e.getKey())) {
                mainOrg = f;
            } else if (f != null) {
                filters.add(f);
            }
        }
        SetFilterEvent se = new SetFilterEvent(filters);
        se.setMainOrgQFilter(mainOrg);
        fireList(p -> p.setFilter(se));
        List<QFilter> all = new ArrayList<>(se.getQFilters());
        all.addAll(se.getCustomQFilters());
        all.add(se.getMainOrgQFilter());
        BeforeCreateListDataProviderArgs bp = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        fireList(p -> p.beforeCreateListDataProvider(bp));
        ListDataProvider dp = bp.getListDataProvider() == null ? new ListDataProvider() : bp.getListDataProvider();
        dp.entityType = meta.type();
        dp.filters = all;
        dp.orderBy = se.getOrderBy();
        dp.fieldKeys.clear();
        dp.fieldKeys.add("id");
        for (AbstractColumnDesc c : columns) {
            if (!OP_COLUMN.equals(c.getKey())) {
                dp.fieldKeys.add(c.getListFieldKey());
            }
        }
        List<ListField> fields = dp.getListFields();
        // Unlike the platform's list, which reads its rows from the database a page at a time, the
        // stub takes at most 10000 rows in one call from the in-memory Store.
        rows = dp.getData(0, 10000);
        List<String> extra = new ArrayList<>();
        for (int i = dp.fieldKeys.size(); i < fields.size(); i++) {
            extra.add(fields.get(i).getKey());
        }
        all.removeIf(f -> f == null);
        // The platform draws the fetched rows in the grid; the stub instead writes the row count,
        // the filters used, the order and any extra fields to the script's printed log.
        Host.show(this, rows.size() + " rows; filters " + all + (se.getOrderBy() == null ? "" : "; order " + se.getOrderBy())
                + (extra.isEmpty() ? "" : "; fields +" + extra));
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (AbstractColumnDesc c : columns) {
                Object value;
                if (OP_COLUMN.equals(c.getKey())) {
                    ArrayList<OperationColItem> items = new ArrayList<>();
                    for (String op : meta.operations.keySet()) {
                        items.add(new OperationColItem(op));
                    }
                    value = items;
                } else {
                    value = row.get(c.getKey());
                }
                PackageDataEvent e = new PackageDataEvent(c, row, value);
                fireList(p -> p.packageData(e));
                Object v = e.getFormatValue();
                if (OP_COLUMN.equals(c.getKey())) {
                    List<String> hidden = new ArrayList<>();
                    for (Object item : (List<?>) v) {
                        if (!((OperationColItem) item).isVisible()) {
                            hidden.add(((OperationColItem) item).getOperationKey());
                        }
                    }
                    if (!hidden.isEmpty()) {
                        cells.add(c.getKey() + " hidden " + hidden);
                    }
                } else if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !(v instanceof Number
                        && ((Number) v).doubleValue() == 0)) {
                    cells.add(c.getKey() + "=" + Host.text(v));
                }
            }
            // Each row goes to the printed log as its non-empty cells only, leaving out null,
            // empty text, false and zero values, where the platform would show every cell in the
            // grid.
            Host.show(this, "row " + row.getPkValue() + ": " + String.join(", ", cells));
        }
    }

    /** The rows of the last fetch. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The user ticks the rows with these primary keys (in this order); the focus moves to the first. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(rowPk(pk)));
        }
        focusPk = selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
        Host.show(this, "selected " + selected);
    }

    private Object rowPk(Object pk) {
        for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row.getPkValue();
            }
        }
        return pk;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public void clearSelection() {
        selected.clear();
        Host.show(this, "selection cleared");
    }

    /** Primary key of the focused row (last hyperlink click or first selected row), or null. */
    public Object getFocusRowPkId() {
        return focusPk;
    }

    /** The user clicks the hyperlink of field in row (index of the last fetch): billListHyperLinkClick, then the bill. */
    public void hyperLinkClick(String field, int row) {
        focusPk = rows.get(row).getPkValue();
        Host.show(this, "hyperlink " + field + " row " + focusPk);
        HyperLinkClickArgs a = new HyperLinkClickArgs(field, new BillListHyperLinkClickEvent(new ListSelectedRow(focusPk)));
        fireList(p -> p.billListHyperLinkClick(a));
        if (!a.isCancel()) {
            DynamicObject r = rows.get(row);
            boolean view = r.getDataEntityType().getProperties().get("billstatus") != null
                    && !Arrays.asList("", "A").contains(String.valueOf(r.get("billstatus")));
            showBill(view ? BillOperationStatus.VIEW : BillOperationStatus.EDIT, focusPk);
        }
    }

    private void showBill(BillOperationStatus status, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setPkId(pk);
        p.setBillStatus(status);
        p.setStatus(OperationStatus.valueOf(status.name()));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(p);
        fireList(l -> l.beforeShowBill(e));
        showForm(p);
    }

    /** A cell's chat widget is about to show: chat on the plugins; true when it shows (not cancelled). */
    public boolean chat(String fieldKey) {
        ChatEvent e = new ChatEvent(fieldKey);
        fireList(p -> p.chat(e));
        Host.show(this, "chat " + fieldKey + (e.isCancel() ? " cancelled" : " shown"));
        return !e.isCancel();
    }

    @Override
    protected AbstractOperate createOperate(String key) {
        AbstractOperate op = super.createOperate(key);
        if (op instanceof Donothing) {
            ((Donothing) op).setListSelectedData(getSelectedRows());
        }
        return op;
    }

    /** refresh refetches, new opens a new bill, the store operations and those with plugins run on the selected bills, then refetch. */
    @Override
    protected OperationResult execute(AbstractOperate op, OperateOption option) {
        String key = op.getOperateKey();
        if (op instanceof Donothing && !Operations.hasPlugins(billFormId, key) || "newentry".equals(key) || "deleteentry".equals(key)) {
            return new OperationResult();
        }
        if ("refresh".equals(key)) {
            refresh();
            return new OperationResult();
        }
        if ("new".equals(key)) {
            showBill(BillOperationStatus.ADDNEW, null);
            return new OperationResult();
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : new LinkedHashSet<>(Arrays.asList(selected.getPrimaryKeyValues()))) {
            DynamicObject bill = Store.find(billFormId, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        if (bills.isEmpty()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            r.setMessage("请选择要执行操作的数据。");
            return r;
        }
        OperationResult r = Operations.run(key, billFormId, bills.toArray(new DynamicObject[0]), option);
        refresh();
        return r;
    }
}
