/*
 * Wraps a single string-to-string map, which is null until set and returned by reference.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Map;

public class DynamicKeyMapping {
    private Map<String,String> panelKeyMapping;

    public Map<String,String> getPanelKeyMapping() {
        return panelKeyMapping;
    }

    public void setPanelKeyMapping(Map<String,String> panelKeyMapping) {
        this.panelKeyMapping = panelKeyMapping;
    }

}
