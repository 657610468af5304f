package kd.epm.eb.common.dao.formula.service;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Model;

/**
 * An account formula of a model: "left = expression", its name, and whether it runs when a template
 * is executed (then the members it reads are aggregated first).
 */
public abstract class FelExpress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final boolean enable;
    private final Long modelId;
    private final String modelNumber;
    private final String script;
    private final boolean templateExecute;

    protected FelExpress(String id, String name, boolean enable, Long modelId, String modelNumber, String script,
            boolean templateExecute) {
        this.id = id;
        this.name = name;
        this.enable = enable;
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        // A null script is kept as "", so getExpressLeft and getExpression never meet null.
        this.script = script == null ? "" : script;
        this.templateExecute = templateExecute;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnable() {
        return enable;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public boolean isTemplateExecute() {
        return templateExecute;
    }

    /** The left side of the formula (what it sets). */
    public String getExpressLeft() {
        // Splits at the first '=' only, so for "a = b == c" the left side is "a" and the right
        // side is "b == c".
        int eq = script.indexOf('=');
        return eq < 0 ? "" : script.substring(0, eq).trim();
    }

    /** The right side of the formula (how it is worked out). */
    public String getExpression() {
        int eq = script.indexOf('=');
        // Without '=' the whole script is the expression and the left side is "".
        return eq < 0 ? script.trim() : script.substring(eq + 1).trim();
    }

    /**
     * The members per dimension the formula runs on: those given; null when a dimension has none
     * (the range is empty).
     */
    public Map<String, Set<String>> getDimensionFilter(Model model, Map<String, Set<String>> members) {
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        // A null map gives an empty filter, while an empty set for a dimension gives null. Callers
        // must tell the two apart.
        if (members == null) {
            return filter;
        }
        for (Map.Entry<String, Set<String>> e : members.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                return null;
            }
            // The sets are copied and the input order is kept, so later changes to the argument do
            // not reach the filter.
            filter.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
        return filter;
    }
}
