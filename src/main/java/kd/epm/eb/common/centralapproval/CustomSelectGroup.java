/*
 * Groups a list of select items under one key together with a display setting, as a plain bean.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;

public class CustomSelectGroup {
    /**
     * A List, so the items keep the caller's order; null until set.
     */
    private List<CustomSelectItem> customSelectItems;
    private String key;
    /**
     * CustomSelectItemSetting allows multiple selection by default, but this field itself is null
     * until a setting is assigned.
     */
    private CustomSelectItemSetting setting;

    public List<CustomSelectItem> getCustomSelectItems() {
        return customSelectItems;
    }

    public void setCustomSelectItems(List<CustomSelectItem> customSelectItems) {
        this.customSelectItems = customSelectItems;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public CustomSelectItemSetting getSetting() {
        return setting;
    }

    public void setSetting(CustomSelectItemSetting setting) {
        this.setting = setting;
    }

}
