/*
 * Drives a form's dimension selector controls, including the userdim1..userdim9 slots used for
 * non-preset dimensions, through the plugin's page cache. setDimCtrlVisible needs a model id under
 * "modelid" and a set of dimension numbers under "showdim". It assigns each shown non-preset
 * dimension a userdim slot, stores that number-to-slot mapping, and rewrites "showdim" into
 * control keys. The later methods read that state. loadDimValues fills controls from
 * "number!name!viewId" strings, getDimJson serializes the selections back into that same format,
 * and per-dimension view ids are kept under "<DimNumber>_viewId".
 */
package kd.epm.eb.business.analyzeReport.service;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 维度控件的显示与取值（含用户自定义维度）
 */
public class AnalyseDimShowForDimBaseCtrl {
    /**
     * Prefix joined with a 1-based counter to form custom dimension control keys, e.g. "userdim"
     * plus 3 gives "userdim3".
     */
    private final static String USERDIM_PREFIX = "userdim";


    /**
     * Every dimension control key the form may show; all of them are hidden first and then only
     * the shown ones are re-enabled.
     */
    public final static Set<String> ALL_DIM_KEYS = Sets.newHashSet("account","budgetperiod",//预算期间
            "metric","currency",
            "entity",//组织
            "datatype",//数据类型
            "version",//版本
            "audittrail",//审计追踪
            "changetype",
            "internalcompany",//内部单位
            "userdim1","userdim2","userdim3","userdim4","userdim5",
            "userdim6","userdim7","userdim8","userdim9");


    /**
     * Page cache key for the JSON map from custom dimension number to its userdim control key.
     */
    public final static String CACHE_USERDINNUM_KEY = "dimNumKeyMapCache";
    /**
     * Page cache key for the shown dimensions; before setDimCtrlVisible it holds dimension
     * numbers, and afterwards custom ones are replaced by their control keys.
     */
    public final static String CACHE_SHOWDIM = "showdim";
    public final static String CACHE_MODEL = "modelid";

    /**
     * 设置自定义维度是否显示
     */
    public void setDimCtrlVisible(AbstractFormPlugin plugin) {
        // Without a model there are no dimensions to map, so all controls keep their current
        // visibility.
        String modelId = plugin.getPageCache().get((CACHE_MODEL));
        if(StringUtils.isEmpty(modelId)){
            return ;
        }
        // Hiding everything first means any key not in the show set stays hidden.
        plugin.getView().setVisible(false, ALL_DIM_KEYS.toArray(new String[0]));
        Set<String> showDimKeys =getDimShows(plugin);
        if(showDimKeys==null||showDimKeys.size()==0){
            return;
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        Map<String, Dimension> dimensionMap = orCreate.getDimensionMap();
        // Only non-preset dimensions take userdim slots; preset ones already have fixed controls
        // named like their lowercased number.
        List<Dimension> dimensions = dimensionMap.values().stream().filter(d -> !d.isPreset()).collect(Collectors.toList());
        Map<String,String> userDimNumMapping=new HashMap<>(16);
        // The counter advances only for shown custom dimensions, so the slots are packed: if the
        // second and fifth custom dimensions are shown, they get userdim1 and userdim2.
        int i = 1;
        for(Dimension dimension:dimensions){
            if(!showDimKeys.contains(dimension.getNumber())){
                continue;
            }
            String key=USERDIM_PREFIX+i;
            userDimNumMapping.put(dimension.getNumber(),key);
            // The dimension number is swapped for its control key so the stored set can be used
            // directly as control and property keys.
            showDimKeys.remove(dimension.getNumber());
            showDimKeys.add(key);
            BasedataEdit control= plugin.getView().getControl(key);
            control.setCaption(new LocaleString(dimension.getName()));
            i++;
        }
        // Preset numbers such as "Account" are lowercased here to match control keys like
        // "account".
        showDimKeys.forEach(p->plugin.getView().setVisible(true,new String[]{p.toLowerCase()}));
        // Both cache entries must be written for loadDimValues, getDimJson and getCurrentDimNumber
        // to resolve custom dimensions later.
        plugin.getPageCache().put(CACHE_USERDINNUM_KEY,SerializationUtils.toJsonString(userDimNumMapping));
        plugin.getPageCache().put(CACHE_SHOWDIM,SerializationUtils.toJsonString(showDimKeys));

    }



    /**
     * Sets each control from a map of dimension number to a value such as "1001!Cash!42", after
     * mapping custom dimensions to their userdim keys. Entries whose dimension, property or member
     * cannot be found are skipped.
     */
    public void loadDimValues(AbstractFormPlugin plugin,IDataModel thisModel,Map<String, String> dimValues){
        String modelId = plugin.getPageCache().get((CACHE_MODEL));
        if(StringUtils.isEmpty(modelId)){
            return ;
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping(plugin);
        for(Map.Entry<String, String> dimValueObj:dimValues.entrySet()){
            String dimKey = dimValueObj.getKey();
            String dimValue = dimValueObj.getValue();
            // Keys that are not dimensions of the model are ignored.
            Dimension dimension = orCreate.getDimension(dimKey);
            if(dimension==null){
                continue;
            }
            // A custom dimension without a cached slot falls back to its own number, which then
            // normally fails the property check below and is skipped.
            if(!dimension.isPreset()) {
                dimKey = userDimNumKeyMapping.get(dimKey);
                if (dimKey == null) {
                    dimKey = dimension.getNumber();
                }
            }
            if(thisModel.getProperty(dimKey.toLowerCase())==null){
                continue;
            }
            // Must run before getDimViewId, because parsing the value may cache the view id that
            // the lookup below reads.
            String memberNum=getnumber(plugin, dimKey, dimValue);
            // The view id defaults to 0 when none was cached for this dimension.
            Long viewId = getDimViewId(plugin, dimension.getNumber());
            Member member = dimension.getMember(viewId, memberNum);
            if(member==null){
                continue;
            }
            thisModel.setValue(dimKey.toLowerCase(),member.getId());
        }
    }

    /**
     * Extracts the member number from "number!name!viewId"; e.g. "1001!Cash!42" returns "1001" and
     * caches view id 42 under the dimension's number. A value without "!" is returned whole.
     */
    private String getnumber(AbstractFormPlugin plugin, String dimKey, String value) {
        String memberNumber=value;
        if(value.contains("!")) {
            String[] split = value.split("!");
            memberNumber = split[0];
            // A two-part value such as "1001!Cash" carries no view id, so any earlier cached id is
            // left unchanged.
            if(split.length>=3){
                Long viewId = Long.parseLong(split[2]);
                cacheDimViewId(plugin,getCurrentDimNumber(plugin,dimKey),viewId);
            }
        }
        return memberNumber;
    }

    /**
     * 判断维度控件是否全部有值
     */
    public boolean checkDimHasValue(IDataModel thisModel, AbstractFormPlugin plugin) {
        Set<String> showDimKeys=getDimShows(plugin);
        // An empty show set also yields true, since the loop below has nothing to check.
        if(showDimKeys==null){
            return true;
        }
        for(String dim:showDimKeys){
            // A shown key with no matching model property counts the same as an empty value.
            DynamicObject value = (DynamicObject) (thisModel.getProperty(dim.toLowerCase())==null?null:thisModel.getValue(dim.toLowerCase()));
            if(value==null){
                return false;
            }
        }
        return true;
    }

    /**
     * Produces a JSON map from dimension number to "number!name[!viewId]" for each shown control
     * that has a value. Empty controls are left out, and the string format is the one getnumber
     * parses.
     */
    public String getDimJson(AbstractFormPlugin plugin,IDataModel thisModel) {
        Map<String,String> dimMaps=new HashMap<>(16);
        Set<String> showDimKeys=getDimShows(plugin);
        for(String dim:showDimKeys){
            DynamicObject member = (DynamicObject) (thisModel.getProperty(dim.toLowerCase())==null?null:thisModel.getValue(dim.toLowerCase()));
            if(member==null){
                continue;
            }
            // The control key is turned back into a dimension number, for example "userdim1" to
            // the custom number it was assigned, so the JSON uses the same keys that loadDimValues
            // expects.
            dimMaps.put(getCurrentDimNumber(plugin,dim.toLowerCase(Locale.getDefault())),getMemberString(plugin, member,dim));
        }
       return SerializationUtils.toJsonString(dimMaps);
    }

    private String getMemberString(AbstractFormPlugin plugin, DynamicObject member, String dimKey) {
        String baseMemberString = member.getString("number") + "!" + member.getString("name");
        Long dimViewId = getDimViewId(plugin, getCurrentDimNumber(plugin, dimKey));
        // A view id of 0 means none was cached, so the suffix is omitted and the string is just
        // "number!name".
        if(dimViewId!=0){
            baseMemberString+="!"+dimViewId;
        }
        return baseMemberString;
    }

    /**
     * 获取已存放的视图id
     */
    public Long getDimViewId(AbstractFormPlugin plugin,String dimKey) {
        // View ids are stored per dimension number, e.g. "Entity_viewId", and a missing entry
        // reads as 0.
        String viewObj = plugin.getPageCache().get(dimKey + "_viewId");
        if(StringUtils.isEmpty(viewObj)){
            return 0l;
        }
        return Long.parseLong(viewObj);
    }

    public void cacheDimViewId(AbstractFormPlugin plugin,String dimKey,Long viewId){
        plugin.getPageCache().put(dimKey + "_viewId",viewId.toString());
    }


    /**
     * Resolves a control key to a dimension number, returning null when neither the exact nor the
     * lowercased key is known.
     */
    public String getCurrentDimNumber(AbstractFormPlugin plugin,String controlKey) {
        if(controlKey==null){
            return null;
        }
        String currentDimNumber = getCurrentDimNumberNew(plugin, controlKey);
        if(currentDimNumber==null){
            // A second try with the lowercased key lets inputs like "Account" resolve to "Account"
            // through the "account" case.
            currentDimNumber = getCurrentDimNumberNew(plugin, controlKey.toLowerCase());
        }
        return currentDimNumber;
    }

    /**
     * Preset control keys map to fixed dimension numbers. Any other key is looked up by value in
     * the cached custom mapping, which is a linear scan.
     */
    public String getCurrentDimNumberNew(AbstractFormPlugin plugin,String controlKey) {
        switch (controlKey) {
            case "account":
                return "Account";
            case "budgetperiod":
                return "BudgetPeriod";
            case "entity":
                return "Entity";
            case "metric":
                return "Metric";
            case "currency":
                return "Currency";
            case "datatype":
                return "DataType";
            case "version":
                return "Version";
            case "audittrail":
                return "AuditTrail";
            case "changetype":
                return "ChangeType";
            case "internalcompany":
                return "InternalCompany";
            // Also covers custom control keys before setDimCtrlVisible has stored a mapping, in
            // which case null is returned.
            default:
                Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping(plugin);
                for(Map.Entry<String,String> entry:userDimNumKeyMapping.entrySet()){
                    if(controlKey.equals(entry.getValue())){
                        return entry.getKey();
                    }
                }
                return null;
        }
    }

    /**
     * Returns an empty map when setDimCtrlVisible has not yet stored a mapping, so callers can
     * look up keys without checking for null.
     */
    public Map<String,String> getUserDimNumKeyMapping(AbstractFormPlugin plugin){
        String json = plugin.getPageCache().get(AnalyseDimShowForDimBaseCtrl.CACHE_USERDINNUM_KEY);
        if (json == null){
            return new HashMap<>(0);
        }
        return (Map) SerializationUtils.fromJsonString(json, HashMap.class);
    }


    /**
     * Returns an empty set when nothing is cached, which makes setDimCtrlVisible leave all
     * controls hidden.
     */
    private Set<String> getDimShows(AbstractFormPlugin plugin){
        String json = plugin.getPageCache().get(CACHE_SHOWDIM);
        if (StringUtils.isEmpty(json)){
            return new HashSet<>(0);
        }
        return SerializationUtils.fromJsonString(json, Set.class);
    }



}
