// Stand-in for the host platform's type kd.bos.dataentity.entity.LocaleString: a text in several languages.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** A text given in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().name());
        if (v != null) {
            return v;
        }
        v = get(Lang.zh_CN.name());
        if (v != null) {
            return v;
        }
        for (String s : values()) {
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.name());
    }

    public void setLocaleValue_zh_CN(String value) {
        put(Lang.zh_CN.name(), value);
    }

    public String getLocaleValue_en() {
        return get(Lang.en_US.name());
    }

    public void setLocaleValue_en(String value) {
        put(Lang.en_US.name(), value);
    }

    public String getLocaleValue_zh_TW() {
        return get(Lang.zh_TW.name());
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
