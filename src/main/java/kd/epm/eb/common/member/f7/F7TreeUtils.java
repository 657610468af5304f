package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.LogStats;

/**
 * Tree data of the member pickers: kept in the page cache between requests, and the text of the nodes.
 */
public class F7TreeUtils {

    private F7TreeUtils() {
    }

    /** Keeps a tree (as JSON) in the page cache. */
    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode root, LogStats stats) {
        // A null root is passed to the cache as null. The reader treats null or empty text as no
        // tree.
        pageCache.put(key, root == null ? null : SerializationUtils.toJsonString(root));
        if (stats != null) {
            stats.add("cache-tree:" + key);
        }
    }

    /** The tree kept under the key; null when none. */
    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key, LogStats stats) {
        String json = pageCache.get(key);
        if (stats != null) {
            stats.add("read-tree:" + key);
        }
        // Empty text counts as no tree as well as null. Keys written by cacheData are Base64, not
        // JSON, and must not be read here.
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /** Keeps any serializable data in the page cache. */
    public static void cacheData(IPageCache pageCache, String key, Object data, LogStats stats) {
        // Uses a different format from the tree methods, so read each key only with the getter
        // that matches its writer.
        pageCache.put(key, data == null ? null : SerializationUtils.serializeToBase64(data));
        if (stats != null) {
            stats.add("cache-data:" + key);
        }
    }

    /** The data kept under the key; null when none. */
    public static Object getCacheObjectData(IPageCache pageCache, String key) {
        String base64 = pageCache.get(key);
        return base64 == null || base64.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(base64);
    }

    /** The member fields a node shows: the given list ("number,name"...), else number and name. */
    public static String[] getShowType(Object showType) {
        // A String[] is returned as is, not copied, so changes made by the caller reach the source
        // array.
        if (showType instanceof String[]) {
            return (String[]) showType;
        }
        if (showType instanceof String && !((String) showType).trim().isEmpty()) {
            // Blank parts are dropped: "number, ,name" gives [number, name]. A string of only
            // commas, such as ",,", gives an empty array.
            String[] parts = ((String) showType).split(",");
            List<String> fields = new ArrayList<>(parts.length);
            for (String p : parts) {
                if (!p.trim().isEmpty()) {
                    fields.add(p.trim());
                }
            }
            return fields.toArray(new String[0]);
        }
        // Cloned so callers cannot change the shared default.
        return F7Constant.DEFAULT_SHOW_FIELDS.clone();
    }

    /** As {@link #getShowType(Object)}, without the number when it is not to be shown. */
    public static String[] getShowType(Object showType, boolean showNumber) {
        String[] fields = getShowType(showType);
        if (showNumber) {
            // The result may be the caller's own array; see the first overload.
            return fields;
        }
        List<String> kept = new ArrayList<>(fields.length);
        for (String f : fields) {
            if (!"number".equals(f)) {
                kept.add(f);
            }
        }
        // Falls back to name when nothing is left, so "number" with showNumber false gives [name],
        // and so does an empty list.
        return kept.isEmpty() ? new String[]{"name"} : kept.toArray(new String[0]);
    }

    /** The text of a node: the values of the shown fields, separated by a space. */
    public static String nodeShowType(Map<String, Object> nodeData, String[] showTypes) {
        StringBuilder sb = new StringBuilder();
        for (String field : showTypes) {
            Object value = nodeData.get(field);
            // Null and empty values are skipped without doubling the space: number "A1" with an
            // empty name gives "A1".
            if (value == null || String.valueOf(value).isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
