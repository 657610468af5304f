/*
 * Immutable pair of a key and a display name, both fixed by the constructor; with no setters, a
 * changed item must be built anew.
 */
package kd.epm.eb.common.centralapproval;

public class CustomSelectItem {
    private String key;
    private String name;

    public CustomSelectItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
