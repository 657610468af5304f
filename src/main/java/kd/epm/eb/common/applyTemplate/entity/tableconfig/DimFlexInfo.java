/*
 * Files a template's dimension settings by panel. addDimConfig sends a setting whose panel equals
 * the COLDIM value to the column map. It sends any other setting to both the hidden map and the
 * hidden list, and it adds the dimension number to the set of all dimensions. getDimConfig looks
 * up a number, checking the hidden map first. Collections are created on first add, so on an empty
 * object they stay null; rowDims is only held for callers.
 */
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.TempDimConfig;

public class DimFlexInfo {
    private Set<String> allDims;
    private Map<String, TempDimConfig> colDimConfig;
    private Map<String, TempDimConfig> hidDimConfig;
    private List<TempDimConfig> hideDims;
    private Set<String> rowDims;

    public Set<String> getAllDims() {
        return allDims;
    }

    public void setAllDims(Set<String> allDims) {
        this.allDims = allDims;
    }

    public Map<String, TempDimConfig> getColDimConfig() {
        return colDimConfig;
    }

    public void setColDimConfig(Map<String, TempDimConfig> colDimConfig) {
        this.colDimConfig = colDimConfig;
    }

    public Map<String, TempDimConfig> getHidDimConfig() {
        return hidDimConfig;
    }

    public void setHidDimConfig(Map<String, TempDimConfig> hidDimConfig) {
        this.hidDimConfig = hidDimConfig;
    }

    public List<TempDimConfig> getHideDims() {
        return hideDims;
    }

    public void setHideDims(List<TempDimConfig> hideDims) {
        this.hideDims = hideDims;
    }

    public Set<String> getRowDims() {
        return rowDims;
    }

    public void setRowDims(Set<String> rowDims) {
        this.rowDims = rowDims;
    }


    /** Adds a dimension's setting under the panel it sits in. */
    public void addDimConfig(TempDimConfig config) {
        // A null setting is ignored and creates no collections.
        if (config == null) {
            return;
        }
        // The constant comes first, so a null panel counts as hidden instead of failing.
        if (TempDimConfigType.COLDIM.getValue().equals(config.getPanel())) {
            if (colDimConfig == null) {
                colDimConfig = new LinkedHashMap<>(16);
            }
            // Keyed by dimension number, so a second setting with the same number replaces the
            // first.
            colDimConfig.put(config.getDimensionNumber(), config);
        } else {
            if (hidDimConfig == null) {
                hidDimConfig = new LinkedHashMap<>(16);
            }
            if (hideDims == null) {
                hideDims = new ArrayList<>(16);
            }
            hidDimConfig.put(config.getDimensionNumber(), config);
            // The list keeps every hidden setting, duplicates included, while the map keeps only
            // the last one per number. Adding hidden A twice, for example, leaves one map entry
            // but two list entries.
            hideDims.add(config);
        }
        if (allDims == null) {
            allDims = new LinkedHashSet<>(16);
        }
        // A number is recorded once even if it is added under both panels.
        allDims.add(config.getDimensionNumber());
    }

    /** The setting of a dimension, hidden or column; null when the dimension has none. */
    public TempDimConfig getDimConfig(String dimNumber) {
        // Hidden wins, so a number filed under both panels returns its hidden setting.
        if (hidDimConfig != null && hidDimConfig.containsKey(dimNumber)) {
            return hidDimConfig.get(dimNumber);
        }
        return colDimConfig == null ? null : colDimConfig.get(dimNumber);
    }
}
