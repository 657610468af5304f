// Stand-in for the host platform's type kd.bos.lang.Lang: the languages and the current one.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    zh_TW(Locale.TRADITIONAL_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLangTag() {
        return locale.toLanguageTag();
    }

    /** The language of the current request. */
    public static Lang get() {
        Lang lang = RequestContext.getOrCreate().getLang();
        return lang == null ? zh_CN : lang;
    }

    public static Lang from(String name) {
        if (name == null) {
            return null;
        }
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name) || l.getLangTag().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return null;
    }
}
