// Platform stand-in: the host program: opens forms with their registered plugins, plays user actions, records what views did.
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public final class Host {
    public static List<String> log = new ArrayList<>();
    /** Every view opened since the last reset, in opening order. */
    public static final List<BaseView> opened = new ArrayList<>();
    private static final List<BaseView> open = new ArrayList<>();
    private static final Map<String, BaseView> pages = new LinkedHashMap<>();
    private static Object[] picker;
    private static Object[] confirmBox;

    static {
        Store.listener = Host::record;
    }

    private Host() {
    }

    public static void record(String line) {
        log.add(line);
    }

    /** Records a line under the form it happened on. */
    public static void show(IFormView view, String line) {
        String name = "-";
        if (view != null) {
            FormShowParameter p = view.getFormShowParameter();
            name = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                    ? ((ListShowParameter) p).getBillFormId() + " list" : p.getFormId();
        }
        record("[" + name + "] " + line);
    }

    /** A value as short text: records by number (else name, else id), dates as yyyy-MM-dd[ HH:mm:ss]. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            for (String f : new String[] {"fbasedataid", "number", "name"}) {
                if (d.getDataEntityType().getProperties().get(f) != null && d.get(f) != null) {
                    return text(d.get(f));
                }
            }
            return String.valueOf(d.getPkValue());
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof Map) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                items.add(e.getKey() + "=" + text(e.getValue()));
            }
            return "{" + String.join(", ", items) + "}";
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                items.add(text(o));
            }
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(v);
    }

    /** Integral numbers of parsed JSON as Long, in place (ids on this platform are Long). */
    public static Object longs(Object v) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                e.setValue(longs(e.getValue()));
            }
        } else if (v instanceof List) {
            List<Object> l = (List<Object>) v;
            for (int i = 0; i < l.size(); i++) {
                l.set(i, longs(l.get(i)));
            }
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /**
     * Opens a form as the real client does: a bill / mobile form gets its kind's parameter type, custom params pass
     * through JSON, page ids are set, the view is created (a ListView for a list) and its opening hooks run. Returns the
     * view, or null when preOpenForm cancelled. A page id that is still open is only activated.
     */
    public static IFormView open(FormShowParameter p, IFormView parent) {
        BaseView existing = pages.get(p.getPageId());
        if (existing != null) {
            activate(existing);
            show(existing, "activated");
            return existing;
        }
        FormMeta meta = Metadata.get(p.getFormId());
        String kind = meta == null || meta.kind == null ? "" : meta.kind;
        FormShowParameter q = p;
        if (!(p instanceof ListShowParameter)) {
            if (kind.equals("mobilebill") && !(p instanceof MobileBillShowParameter)) {
                q = new MobileBillShowParameter();
            } else if (kind.equals("bill") && !(p instanceof BillShowParameter)) {
                q = new BillShowParameter();
            } else if (kind.equals("mobile") && !(p instanceof MobileFormShowParameter)) {
                q = new MobileFormShowParameter();
            }
            if (q != p) {
                p.copyTo(q);
                if (p instanceof BaseShowParameter) {
                    ((BaseShowParameter) q).setPkId(((BaseShowParameter) p).getPkId());
                }
            }
        }
        q.setCustomParams((Map<String, Object>) longs(JSON.parseObject(JSON.toJSONString(q.getCustomParams()))));
        if (q.getCaption() == null && meta != null) {
            q.setCaption(meta.name);
        }
        if (parent != null) {
            q.setParentPageId(parent.getPageId());
            if (q.getRootPageId() == null) {
                q.setRootPageId(parent.getFormShowParameter().getRootPageId());
            }
        }
        if (q.getRootPageId() == null) {
            q.setRootPageId(q.getPageId());
        }
        BaseView view = q instanceof ListShowParameter ? new ListView((ListShowParameter) q, parent) : new BaseView(q, parent);
        if (view.getMeta() == null) {
            show(view, "no metadata for this form");
        }
        pages.put(q.getPageId(), view);
        open.add(view);
        opened.add(view);
        if (!view.open()) {
            closed(view);
            opened.remove(view);
            return null;
        }
        return view;
    }

    /** Start step "open": a form by id with status (ADDNEW / EDIT / VIEW), pk and custom params. */
    public static IFormView open(String formId, String status, Object pk, Map<String, Object> params, IFormView parent) {
        FormMeta meta = Metadata.get(formId);
        String kind = meta == null || meta.kind == null ? "" : meta.kind;
        FormShowParameter p = kind.equals("mobilebill") ? new MobileBillShowParameter() : kind.equals("bill")
                ? new BillShowParameter() : kind.equals("mobile") ? new MobileFormShowParameter()
                : pk != null ? new BaseShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.valueOf(status == null ? (pk == null ? "ADDNEW" : "EDIT") : status));
        if (p instanceof BaseShowParameter) {
            ((BaseShowParameter) p).setPkId(pk);
        }
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return open(p, parent);
    }

    /** Start step "list": the list form formId (default: billFormId) showing the bills of billFormId. */
    public static IFormView openList(String formId, String billFormId, Map<String, Object> params, IFormView parent) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId == null ? billFormId : formId);
        p.setBillFormId(billFormId);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return open(p, parent);
    }

    /** The view a step acts on: the last opened view that is still open. */
    public static BaseView current() {
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** Makes an open view the current one. */
    public static void activate(IFormView view) {
        if (open.remove(view)) {
            open.add((BaseView) view);
        }
    }

    /** A view opened earlier: by index in opening order, or the last one opened of that form id (or list bill form id). */
    public static BaseView find(Object ref) {
        if (ref instanceof Number) {
            return opened.get(((Number) ref).intValue());
        }
        for (int i = opened.size() - 1; i >= 0; i--) {
            FormShowParameter p = opened.get(i).getFormShowParameter();
            if (ref.equals(p.getFormId()) || p instanceof ListShowParameter && ref.equals(((ListShowParameter) p).getBillFormId())) {
                return opened.get(i);
            }
        }
        return null;
    }

    public static IFormView view(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    /** Called by a closing view. */
    public static void closed(BaseView view) {
        pages.remove(view.getPageId());
        open.remove(view);
    }

    /** Start step "set": the user sets a field (row -1 = header or the focused row). */
    public static void setValue(String field, Object value, int row) {
        BaseView v = current();
        FormMeta meta = v.getMeta();
        String entry = meta.entryOf(field);
        if (entry != null && row >= 0) {
            ((AbstractFormDataModel) v.getModel()).setEntryCurrentRowIndex(entry, row);
        }
        Date min = v.getControl(field) instanceof DateEdit ? ((DateEdit) v.getControl(field)).minDate : null;
        if (min != null && value != null && text(value).compareTo(text(min).substring(0, 10)) < 0) {
            show(v, "picker " + field + " refuses " + text(value));
            return;
        }
        if (row >= 0) {
            v.getModel().setValue(field, value, row);
        } else {
            v.getModel().setValue(field, value);
        }
    }

    public static void click(String key) {
        current().click(key);
    }

    public static OperationResult operate(String key) {
        return current().invokeOperation(key);
    }

    public static void f7(String field, int row) {
        current().openF7(field, row);
    }

    /** Called by a view whose picker opened; the next pick goes there. */
    public static void picker(BaseView view, String field, int row, FormShowParameter p) {
        picker = new Object[] {view, field, row, p};
    }

    /** Start step "pick": rows picked in the open picker. */
    public static void pick(Object... pks) {
        Object[] s = picker;
        picker = null;
        if (s == null && current() instanceof ListView && "bos_listf7".equals(current().getFormShowParameter().getFormId())) {
            ListView list = (ListView) current();   // a picker list opened with showForm: tick, return the rows, close
            list.selectRows(pks);
            list.returnDataToParent(list.getSelectedRows());
            list.close();
            return;
        }
        if (s == null) {
            record("no picker is open");
            return;
        }
        List<Object> list = new ArrayList<>(java.util.Arrays.asList(pks));
        ((BaseView) s[0]).picked((String) s[1], (Integer) s[2], (FormShowParameter) s[3], list);
    }

    public static void select(Object... pks) {
        ((ListView) current()).selectRows(pks);
    }

    public static void hyperlink(String field, int row) {
        ((ListView) current()).hyperLinkClick(field, row);
    }

    /** Called by a view showing a confirm box; the next answer goes there. */
    public static void confirmBox(IFormView view, ConfirmCallBackListener listener, String customValue) {
        confirmBox = new Object[] {view, listener, customValue};
    }

    /** Start step "confirm": answers the last confirm box (Yes = OK). */
    public static void confirm(boolean yes) {
        Object[] s = confirmBox;
        confirmBox = null;
        if (s == null) {
            record("no confirm box is open");
            return;
        }
        ConfirmCallBackListener l = (ConfirmCallBackListener) s[1];
        show((IFormView) s[0], "answered " + (yes ? "Yes" : "No"));
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(s[0], l.getCallBackId(),
                yes ? MessageBoxResult.Yes : MessageBoxResult.No, (String) s[2]));
    }

    public static void close() {
        current().close();
    }

    /** Empties the store, the log and the open views (no events). */
    public static void reset() {
        Store.clear();
        log.clear();
        opened.clear();
        open.clear();
        pages.clear();
        picker = null;
        confirmBox = null;
    }

    /** Start step "data": puts rows ({entity: [rows]}) into the store. */
    public static void put(JSONObject data) {
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                Store.put(entity, (JSONObject) longs(rows.getJSONObject(i)));
            }
        }
    }
}
