/*
 * Holds entry template configurations in a map keyed by string, one EntryTemplateConfig per key;
 * the map is null until set and is stored as given.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;

public class BgApplyENtryInfo {
    private Map<String, EntryTemplateConfig> entryTemplateConfig;

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public void setEntryTemplateConfig(Map<String, EntryTemplateConfig> entryTemplateConfig) {
        this.entryTemplateConfig = entryTemplateConfig;
    }

}
