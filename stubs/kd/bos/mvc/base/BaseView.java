// Platform stand-in: the view of a form, bill or mobile page: plugins and their hooks, model, controls, page cache, operations.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseView implements IFormView {
    /** Keys the view runs itself (the first seven act on the store and report a result); any other key does nothing. */
    protected static final List<String> STANDARD = Arrays.asList("save", "submit", "unsubmit", "audit", "delete",
            "discard", "submiteffect", "refresh", "new", "newentry", "deleteentry");
    protected FormShowParameter param;
    protected FormMeta meta;
    protected IFormView parent;
    protected List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected IDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final List<AbstractFormPlugin> itemListeners = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public BaseView(FormShowParameter param, IFormView parent) {
        this.param = param;
        this.parent = parent;
        this.meta = Metadata.get(param.getFormId());
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    protected List<String> pluginClasses() {
        return meta == null ? Collections.<String>emptyList() : meta.plugins;
    }

    /** Runs a hook on every plugin, in registration order. */
    public void fire(Consumer<AbstractFormPlugin> hook) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            hook.accept(p);
        }
    }

    /** Creates the plugins and fires the opening hooks; false when preOpenForm cancelled the open. */
    public boolean open() {
        for (String name : pluginClasses()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + name + " of " + param.getFormId(), e);
            }
        }
        if (meta != null && !"entity".equals(meta.kind) && !(param instanceof ListShowParameter)) {
            model = new AbstractFormDataModel(this) {
            };
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Host.show(this, "open cancelled: " + pre.getCancelMessage());
            return false;
        }
        Host.show(this, "open " + param.getStatus() + (pk() == null ? "" : " pk=" + pk()) + " caption=" + param.getCaption()
                + " params=" + Host.text(param.getCustomParams()) + param.getOpenStyle().size());
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        bindData();
        return true;
    }

    protected Object pk() {
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        return pk == null || "".equals(pk) || "0".equals(pk.toString()) ? null : pk;
    }

    /** New data (ADDNEW or no stored record) or the stored record, then beforeBindData and afterBindData. */
    protected void bindData() {
        if (model != null) {
            AbstractFormDataModel m = (AbstractFormDataModel) model;
            DynamicObject row = pk() != null && param.getStatus() != OperationStatus.ADDNEW ? Store.find(meta.number, pk()) : null;
            if (row == null) {
                BizDataEventArgs b = new BizDataEventArgs(this);
                fire(p -> p.createNewData(b));
                m.setDataEntity(BusinessDataServiceHelper.newDynamicObject(meta.number));
                EventObject e = new EventObject(this);
                fire(p -> p.afterCreateNewData(e));
            } else {
                m.setDataEntity(row);
                LoadDataEventArgs l = new LoadDataEventArgs(this, pk());
                fire(p -> p.loadData(l));
                EventObject e = new EventObject(this);
                fire(p -> p.afterLoadData(e));
            }
            m.setDataChanged(false);
        }
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public IDataModel getModel() {
        return model;
    }

    protected boolean hasControl(String key) {
        return meta != null && meta.controls.contains(key);
    }

    /** Control keys of the form in layout order. */
    public List<String> getControlKeys() {
        return meta == null ? Collections.<String>emptyList() : new ArrayList<>(meta.controls);
    }

    /** A control by the field type, else by its key: tab pages (…tab, …tabpage…), tabs (tab…), attachment panels, labels, panels. */
    protected Control createControl(String key) {
        String type = meta.fieldType(key);
        String kind = meta.kind == null ? "" : meta.kind;
        Control c;
        if (type != null) {
            if (type.startsWith("mulbasedata")) {
                c = new MulBasedataEdit();
            } else if (type.startsWith("basedata")) {
                c = new BasedataEdit();
            } else if (type.startsWith("date")) {
                c = new DateTimeEdit();
            } else if (type.equals("entry")) {
                c = kind.startsWith("mobile") ? new CardEntry() : new EntryGrid();
            } else {
                c = new FieldEdit();
            }
        } else if (key.endsWith("tab") || key.contains("tabpage")) {
            c = new TabPage();
        } else if (key.startsWith("tab")) {
            c = new Tab();
        } else if (key.contains("attachmentpanel")) {
            c = new AttachmentPanel();
        } else if (key.startsWith("label")) {
            c = new Label();
        } else if (key.contains("panel") || key.contains("flex")) {
            c = new Container();
        } else {
            c = new Control();
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null || !hasControl(key)) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /**
     * The keys are ignored: the plugin gets itemClick for any clicked key without click listeners,
     * while the platform sends itemClick only for items of the toolbars named.
     */
    public void addItemClickListener(AbstractFormPlugin plugin, String... keys) {
        if (!itemListeners.contains(plugin)) {
            itemListeners.add(plugin);
        }
    }

    /**
     * The user clicks a control or toolbar item: registered click listeners get click; otherwise a tab page is selected,
     * a basedata field opens its picker, or the plugins that registered toolbars get itemClick; then an operation key
     * of the form (or a standard key) runs.
     */
    public void click(String key) {
        Control c = getControl(key);
        List<AbstractFormPlugin> listeners = clickListeners.get(key);
        if (listeners != null) {
            EventObject e = new EventObject(c == null ? key : c);
            for (AbstractFormPlugin p : new ArrayList<>(listeners)) {
                p.click(e);
            }
        } else if (c instanceof TabPage) {
            for (String k : getControlKeys()) {
                if (getControl(k) instanceof Tab) {
                    ((Tab) getControl(k)).activeTab(key);
                }
            }
            return;
        } else if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).click();
            return;
        } else {
            ItemClickEvent e = new ItemClickEvent(this, key);
            for (AbstractFormPlugin p : new ArrayList<>(itemListeners)) {
                p.itemClick(e);
            }
        }
        if (STANDARD.contains(key) || meta != null && meta.operations.containsKey(key)) {
            invokeOperation(key);
        }
    }

    /** Opens a field's picker: beforeF7Select on the field's listeners; unless cancelled the host waits for picked rows. */
    public void openF7(String field, int row) {
        String entry = meta.entryOf(field);
        if (entry != null && model instanceof AbstractFormDataModel) {
            if (row < 0) {
                row = model.getEntryCurrentRowIndex(entry);
            } else {
                ((AbstractFormDataModel) model).setEntryCurrentRowIndex(entry, row);
            }
        }
        String type = meta.fieldType(field);
        String target = type == null || type.indexOf(':') < 0 ? field : type.substring(type.indexOf(':') + 1);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(target);
        lp.setMultiSelect(type != null && type.startsWith("mulbasedata"));
        lp.setCustomParam("_otherFilters_", new JSONArray());
        BasedataEdit edit = getControl(field);
        IDataEntityProperty prop = null;
        if (model != null && model.getDataEntity() != null) {
            prop = entry == null ? model.getDataEntity().getDataEntityType().getProperties().get(field)
                    : model.getEntryEntity(entry).getDynamicObjectType().getProperties().get(field);
        }
        if (prop == null) {
            prop = new DynamicSimpleProperty(field, null);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit == null ? this : edit, prop, entry == null ? 0 : row, lp);
        if (edit != null) {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getF7Listeners())) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            Host.show(this, "picker cancelled " + field);
            return;
        }
        List<Object> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        Host.show(this, "picker " + field + " -> " + lp.getBillFormId() + (lp.isMultiSelect() ? " multi" : "")
                + (lp.getCaption() == null ? "" : " caption=" + lp.getCaption()) + " filters=" + filters);
        Host.picker(this, field, e.getRow(), lp);
    }

    /** Rows picked in the opened picker: to the picker's CloseCallBack if one was set, else into the field. */
    public void picked(String field, int row, FormShowParameter picker, List<Object> pks) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        Host.show(this, "picked " + field + " " + pks);
        CloseCallBack cb = picker.getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), rows));
        } else if (meta.fieldType(field) != null && meta.fieldType(field).startsWith("mulbasedata")) {
            model.setValue(field, pks.toArray(), row);
        } else {
            model.setValue(field, pks.isEmpty() ? null : pks.get(0), row);
        }
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return param.getPageId();
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    /**
     * Gives the same view as getView, plugins included; the platform returns the page's view
     * without loading its plugins.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public String getEntityId() {
        return meta == null ? param.getFormId() : meta.number;
    }

    /** beforeClosed, the dirty check, pageRelease, then the opener's closedCallBack with the returned data. */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        // The page is marked closed even when a plugin cancelled beforeClosed; the platform keeps
        // the page open when that event is cancelled.
        closed = true;
        // Unsaved changes are only noted in the output; the platform asks the user whether to save
        // before the page closes.
        if (model instanceof AbstractFormDataModel && ((AbstractFormDataModel) model).isDataChanged()) {
            Host.show(this, "closed with unsaved changes");
        }
        EventObject r = new EventObject(this);
        fire(p -> p.pageRelease(r));
        Host.closed(this);
        Host.show(this, "closed" + (returnData == null ? "" : " returning " + Host.text(returnData)));
        CloseCallBack cb = param.getCloseCallBack();
        IFormPlugin target = cb == null ? null : cb.getPlugin();
        if (cb != null && target == null && parent instanceof BaseView) {   // by class name among the opener's plugins
            for (AbstractFormPlugin p : ((BaseView) parent).plugins) {
                target = p.getClass().getName().equals(cb.getClassName()) ? p : target;
            }
        }
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, null);
    }

    /** beforeDoOperation (cancel: a failed result), execute, afterDoOperation, then the result message unless suppressed. */
    public OperationResult invokeOperation(String key, OperateOption option) {
        AbstractOperate op = createOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.show(this, "operation " + key + " cancelled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = execute(op, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        fire(p -> p.afterDoOperation(after));
        if (result.isSuccess() && "close".equals(opType(key))) {
            close();
        }
        if (STANDARD.indexOf(key) >= 0 && STANDARD.indexOf(key) < 7 && result.isShowMessage()) {
            Host.show(this, "operation " + key + (result.isSuccess() ? " succeeded" : " failed")
                    + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        }
        return result;
    }

    protected AbstractOperate createOperate(String key) {
        String name = meta == null ? null : meta.operations.get(key);
        LocaleString text = new LocaleString(name == null ? key : name);
        return STANDARD.contains(opType(key)) ? new FormOperate(key, text) : new Donothing(key, text);
    }

    /** The type of an operation key: its metadata "opTypes" entry, else the key itself. */
    protected String opType(String key) {
        return meta == null ? key : meta.opTypes.getOrDefault(key, key);
    }

    /** Standard keys act on the model (new, refresh, newentry, deleteentry) or on the stored record; others do nothing. */
    protected OperationResult execute(AbstractOperate op, OperateOption option) {
        String key = opType(op.getOperateKey());
        AbstractFormDataModel m = model instanceof AbstractFormDataModel ? (AbstractFormDataModel) model : null;
        if (m == null || op instanceof Donothing) {
            return new OperationResult();
        }
        String entry = firstEntry();
        switch (key) {
            case "new":
                param.setStatus(OperationStatus.ADDNEW);
                bindData();
                return new OperationResult();
            case "refresh":
                bindData();
                return new OperationResult();
            case "newentry":
                if (entry != null) {
                    m.createNewEntryRow(entry);
                }
                return new OperationResult();
            case "deleteentry":
                if (entry != null && m.getEntryRowCount(entry) > 0) {
                    m.deleteEntryRows(entry, new int[] {m.getEntryCurrentRowIndex(entry)});
                }
                return new OperationResult();
            default:
                OperationResult r = Operations.run(key, meta.number, new DynamicObject[] {m.getDataEntity(true)}, option);
                if (r.isSuccess() && param instanceof BaseShowParameter && !"delete".equals(key)) {
                    ((BaseShowParameter) param).setPkId(m.getDataEntity().getPkValue());
                    param.setStatus(OperationStatus.EDIT);
                    m.setDataChanged(false);
                }
                return r;
        }
    }

    private String firstEntry() {
        for (String k : getControlKeys()) {
            if ("entry".equals(meta.fieldType(k))) {
                return k;
            }
        }
        return null;
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Does nothing here; the platform sends the given view's pending client actions, so changes
     * made to another page show up in the browser.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only reports the change through Host.show, and no enabled state is kept; the platform
     * enables or disables the controls on the client.
     */
    public void setEnable(Boolean enable, String... keys) {
        Host.show(this, "enable " + enable + " " + String.join(",", keys));
    }

    /**
     * Reports only, like the other setEnable; the platform changes the enabled state of the cells
     * of that entry row.
     */
    public void setEnable(Boolean enable, int row, String... keys) {
        Host.show(this, "enable " + enable + " row " + row + " " + String.join(",", keys));
    }

    /**
     * Reports only, and the stub keeps no visibility state; the platform shows or hides the
     * controls on the client.
     */
    public void setVisible(Boolean visible, String... keys) {
        Host.show(this, "visible " + visible + " " + String.join(",", keys));
    }

    /**
     * The options are ignored and the message only goes to the output before Host.confirmBox
     * handles the answer; the platform shows a box built from the options and calls the listener
     * on the user's click.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.show(this, "confirm: " + msg);
        Host.confirmBox(this, listener, null);
    }

    public void showErrorNotification(String msg) {
        Host.show(this, "error: " + msg);
    }

    public void showForm(FormShowParameter parameter) {
        Host.open(parameter, this);
    }

    public void showMessage(String msg) {
        Host.show(this, "message: " + msg);
    }

    public void showOperationResult(OperationResult result, String opName) {
        Host.show(this, "operation result " + opName + (result.isSuccess() ? " succeeded" : " failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
    }

    public void showSuccessNotification(String msg) {
        Host.show(this, "success: " + msg);
    }

    public void showTipNotification(String msg) {
        Host.show(this, "tip: " + msg);
    }

    /**
     * The duration is ignored; the platform shows the tip for the given number of milliseconds.
     */
    public void showTipNotification(String msg, int millis) {
        showTipNotification(msg);
    }

    /**
     * Does nothing here; the platform changes the control's metadata on the client, such as its
     * caption or settings.
     */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    /**
     * Does nothing here; the platform pushes the model's current values to the client controls.
     */
    public void updateView() {
    }

    /**
     * Does nothing here; the platform refreshes the single control with that key from the model.
     */
    public void updateView(String key) {
    }
}
