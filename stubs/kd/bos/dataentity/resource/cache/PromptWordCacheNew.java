// Stand-in for the host platform's type kd.bos.dataentity.resource.cache.PromptWordCacheNew: the prompt words
// of a language. No translations are held here, so the text given is the text in every language.
package kd.bos.dataentity.resource.cache;

import kd.bos.lang.Lang;

public final class PromptWordCacheNew {
    private PromptWordCacheNew() {
    }

    public static String getPromptWord(String text, String resId, Lang lang, String project) {
        return text;
    }
}
