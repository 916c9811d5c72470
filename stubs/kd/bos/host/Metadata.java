// Platform stand-in: loads every metadata/*.json resource on the classpath (format: the keys build reads into FormMeta)
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reads, on the first get, every .json file in the file-system directories named metadata on the
 * classpath, in file-name order, and skips other resource protocols. Object-valued entries with
 * the same number are merged, so later files add or overwrite keys, and other entries are skipped.
 * get builds each FormMeta once and caches it. The build copies fields, controls, operations,
 * opTypes, opPlugins and defaults from the "extends" parent, then applies its own keys. It adds
 * every field key, at any depth, as a control.
 */
public final class Metadata {
    private static Map<String, JSONObject> defs;
    private static final Map<String, FormMeta> METAS = new HashMap<>();

    private Metadata() {
    }

    /** The metadata of that number, or null when unknown. */
    public static synchronized FormMeta get(String number) {
        if (defs == null) {
            defs = load();
        }
        if (number == null || !defs.containsKey(number)) {
            return null;
        }
        FormMeta m = METAS.get(number);
        if (m == null) {
            m = build(number);
            METAS.put(number, m);
        }
        return m;
    }

    private static Map<String, JSONObject> load() {
        Map<String, JSONObject> all = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = Metadata.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) {
                    continue;
                }
                File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                if (files == null) {
                    continue;
                }
                Arrays.sort(files);
                for (File f : files) {
                    JSONObject json = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
                    for (String number : json.keySet()) {
                        if (!(json.get(number) instanceof JSONObject)) {
                            continue; // the "//" line that says what a file is
                        }
                        all.computeIfAbsent(number, k -> new JSONObject(true)).putAll(json.getJSONObject(number));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read metadata", e);
        }
        return all;
    }

    private static FormMeta build(String number) {
        JSONObject def = defs.get(number);
        FormMeta m = new FormMeta();
        FormMeta base = def.containsKey("extends") ? get(def.getString("extends")) : null;
        if (base != null) {
            m.fields.putAll(base.fields);
            m.controls.addAll(base.controls);
            m.operations.putAll(base.operations);
            m.opTypes.putAll(base.opTypes);
            m.opPlugins.putAll(base.opPlugins);
            m.defaults.putAll(base.defaults);
        }
        m.number = number;
        m.name = def.containsKey("name") ? def.getString("name") : base != null ? base.name : number;
        m.kind = def.containsKey("kind") ? def.getString("kind") : base != null ? base.kind : "entity";
        m.store = def.containsKey("store") ? def.getString("store") : number;
        if (def.containsKey("plugins")) {
            m.plugins.addAll(def.getJSONArray("plugins").toJavaList(String.class));
        }
        if (def.containsKey("listPlugins")) {
            m.listPlugins.addAll(def.getJSONArray("listPlugins").toJavaList(String.class));
        }
        if (def.containsKey("fields")) {
            m.fields.putAll(def.getJSONObject("fields"));
        }
        if (def.containsKey("defaults")) {
            m.defaults.putAll(def.getJSONObject("defaults"));
        }
        addControls(m, m.fields);
        JSONArray controls = def.getJSONArray("controls");
        if (controls != null) {
            m.controls.addAll(controls.toJavaList(String.class));
        }
        JSONObject ops = def.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> m.operations.put(k, String.valueOf(v)));
        }
        if (def.containsKey("opTypes")) {
            def.getJSONObject("opTypes").forEach((k, v) -> m.opTypes.put(k, String.valueOf(v)));
        }
        if (def.containsKey("opPlugins")) {
            def.getJSONObject("opPlugins").forEach((k, v) -> m.opPlugins.put(k, ((JSONArray) v).toJavaList(String.class)));
        }
        return m;
    }

    private static void addControls(FormMeta m, Map<String, Object> fields) {
        fields.forEach((k, v) -> {
            m.controls.add(k);
            if (v instanceof Map) {
                addControls(m, (Map<String, Object>) v);
            }
        });
    }
}
