/*
 * Fetches one prompt word in simplified Chinese, English and traditional Chinese; getName packs
 * such a map into a LocaleString keyed by language code.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;

public class LanguageUtil {

    /**
     * All three lookups use the same description, resource id and project.
     */
    public static Map<Lang,String> getTranslate(String des,String resId,String projectNum){
        //多语言 根据名称去获取中文-英文-繁体
        Map<Lang,String> langMap = Maps.newHashMapWithExpectedSize(4);
        langMap.put(Lang.zh_CN,PromptWordCacheNew.getPromptWord(des,resId,Lang.zh_CN,projectNum));
        langMap.put(Lang.en_US,PromptWordCacheNew.getPromptWord(des,resId,Lang.en_US,projectNum));
        langMap.put(Lang.zh_TW,PromptWordCacheNew.getPromptWord(des,resId,Lang.zh_TW,projectNum));

        return langMap;
    }

    /**
     * Languages missing from the map are stored as null values; the result is returned as Object.
     */
    public static Object getName(Map<Lang,String> trans){
        //名称
        LocaleString ls_name = new LocaleString();
        ls_name.put("zh_CN",trans.get(Lang.zh_CN));
        ls_name.put("en_US",trans.get(Lang.en_US));
        ls_name.put("zh_TW",trans.get(Lang.zh_TW));

        return ls_name;
    }


}
