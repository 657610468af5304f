// Stand-in for the host platform's type kd.bos.metadata.form.ControlAp.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The design of a control on a form: id, key, name, width, visibility ("" hides it; otherwise the
 * states it shows in) and lock (the states it is locked in).
 */
public abstract class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private String visible = "new,edit,view";
    private String lock;
    private String backColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The control as the client receives it: its settings as a map. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", key);
        m.put("key", key);
        m.put("name", name == null ? null : name.getLocaleValue());
        if (width != null) {
            m.put("width", width.getLocaleValue());
        }
        m.put("visible", visible);
        if (lock != null) {
            m.put("lock", lock);
        }
        if (backColor != null) {
            m.put("backColor", backColor);
        }
        return m;
    }
}
