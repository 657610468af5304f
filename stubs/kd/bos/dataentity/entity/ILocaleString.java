// Stand-in for the host platform's type kd.bos.dataentity.entity.ILocaleString: a text in several languages,
// keyed by language name (zh_CN, en_US, ...).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    /** The text in the current language (falling back to any language given). */
    String getLocaleValue();

    /** Sets the text of the current language. */
    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);
}
