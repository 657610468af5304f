/*
 * Merges the per-template variable lists, keyed by template id and then dimension number, into one
 * list per dimension. This is the shape that TemplateVarCommonUtil.getTemplateVarInfo returns. For
 * example, {1: {Account: [@A, @B]}, 2: {Account: [@B, @C]}} merged into an empty target gives
 * {Account: [@A, @B, @C]}.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Merging of template variables.
 */
public final class TemplateVarUtil {

    private TemplateVarUtil() {
    }

    /**
     * Adds the variables of every template, by dimension, to the target (each once).
     */
    public static void mergeVariables(Map<Long, Map<String, List<String>>> templateVariables, Map<String, List<String>> target) {
        // A null source or target leaves everything as it is and throws nothing.
        if (templateVariables == null || target == null) {
            return;
        }
        for (Map<String, List<String>> vars : templateVariables.values()) {
            for (Map.Entry<String, List<String>> e : vars.entrySet()) {
                // Lists already in the target are appended to in place, so they must be
                // modifiable; new dimensions get a fresh ArrayList.
                List<String> list = target.computeIfAbsent(e.getKey(), k -> new ArrayList<>(4));
                for (String v : e.getValue()) {
                    // The contains check is a linear scan, so each number stays at the position
                    // where it was first seen.
                    if (!list.contains(v)) {
                        list.add(v);
                    }
                }
            }
        }
    }
}
