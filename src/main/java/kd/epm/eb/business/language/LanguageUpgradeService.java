/*
 * Fills blank base-language name and description columns from each table's zh_CN translation rows.
 * upgrade builds a fixed list of table descriptors, and executeUpgrade runs each descriptor that
 * has a model column once per given model id. It then runs each descriptor without a model column
 * once over its whole table. Each run issues two UPDATE statements, one for empty strings and one
 * for a single space, that copy the zh_CN text from the table's _l companion, cut to the column
 * length.
 */
package kd.epm.eb.business.language;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class LanguageUpgradeService {

    public static final Log log = LogFactory.getLog(LanguageUpgradeService.class);



    /**
     * Returns a new instance on every call; the service keeps no fields, so any instance behaves
     * the same.
     */
    public static LanguageUpgradeService get(){
        return new LanguageUpgradeService();
    }

    /**
     * A null or empty set does nothing; otherwise all descriptors are applied, and an exception
     * from any statement stops the remaining ones.
     */
    public void upgrade(Set<Long> modelIds){
        if(modelIds == null || modelIds.isEmpty()){
            return;
        }
        List<String[]> upgradeDatas= getUpgradeData();
        executeUpgrade(modelIds,upgradeDatas);
    }

    /**
     * Each row is {main table, entity number, language column, length, model column}, read through
     * the index constants below. A null length means the column length is read from the entity
     * metadata. A null model column marks a table updated without a model filter, which here is
     * only t_eb_model and t_eb_analysiscanvas_cate. t_eb_analysiscanvas_cmp appears twice, once
     * for fname and once for fdesc.
     */
    private List<String[]> getUpgradeData(){
        List<String[]> upgradeDatas= Lists.newLinkedList();

        upgradeDatas.add(new String[]{"t_eb_model","epm_model","fname",null,null});
        upgradeDatas.add(new String[]{"t_eb_dimension","epm_dimension","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofent", SysDimensionEnum.Entity.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofaccount",SysDimensionEnum.Account.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofaudittrial",SysDimensionEnum.AuditTrail.getMemberTreemodel(),"fname",null,"fmodelid"});

        upgradeDatas.add(new String[]{"t_eb_structofbperiod",SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofdatetype",SysDimensionEnum.DataType.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofcurrency",SysDimensionEnum.Currency.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structoffy",SysDimensionEnum.Year.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofperiod",SysDimensionEnum.Period.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structoficentity",SysDimensionEnum.InternalCompany.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofmetric",SysDimensionEnum.Metric.getMemberTreemodel(),"fname",null,"fmodelid"});

        upgradeDatas.add(new String[]{"t_eb_structofprocess",SysDimensionEnum.Process.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofscene",SysDimensionEnum.Scenario.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofversion",SysDimensionEnum.Version.getMemberTreemodel(),"fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_structofdefined","epm_userdefinedmembertree","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_viewmember","eb_viewmember","fname",null,"fmodelid"});

        upgradeDatas.add(new String[]{"t_eb_customproperty","eb_customproperty","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_dimensionrelation","epm_dimensionrelation","fname",null,"fmodelid"});
        // Filtered by its source-model column instead of fmodelid.
        upgradeDatas.add(new String[]{"t_eb_dim_membermap","eb_dim_membermap","fname",null,"fsrcmodel"});

        upgradeDatas.add(new String[]{"t_eb_templatecatalog","eb_templatecatalog","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_template","eb_templateentity","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_ebtemplatecatalog","eb_templatecatalog_bg","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_ebtemplate","eb_templateentity_bg","fname",null,"fmodelid"});

        upgradeDatas.add(new String[]{"t_eb_offsetrulecatalog","eb_offsetrulecatalog","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_offsetrule","eb_offsetrule","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_sharedimension","eb_sharedimension","fname",null,"fmodelid"});

        upgradeDatas.add(new String[]{"t_eb_analysiscanvas_cate","eb_analysiscanvas_cate","fname",null,null});
        upgradeDatas.add(new String[]{"t_eb_analysiscanvas_cmp","eb_analysiscanvas_cmp","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_analysiscanvas_cmp","eb_analysiscanvas_cmp","fdesc",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_rptscheme","eb_rptscheme","fname",null,"fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_periodvariable","eb_periodvariable","fname",null,"fmodelid"});

        return upgradeDatas;
    }

    /**
     * Positions inside a descriptor row; MODEL_FIELD is the highest, so a usable row needs at
     * least five entries.
     */
    private static final int MAIN_TABLE=0;
    private static final int ENTITY_NUMBER=1;
    private static final int LANGUAGE_FIELD=2;
    private static final int LANGUAGE_LENGTH=3;
    private static final int MODEL_FIELD=4;

    /**
     * The per-model pass runs over every model and descriptor first, then comes one pass with no
     * model. The hasModelField flag makes each descriptor run in only one of the two passes.
     */
    private void executeUpgrade(Set<Long> modelIds,List<String[]> upgradeDatas){
        if(CollectionUtils.isEmpty(modelIds) || CollectionUtils.isEmpty(upgradeDatas)){
            return;
        }
        for (Long _modelId:modelIds){
            for(String[] _upgradeData:upgradeDatas){
                executeUpgrade(_modelId,_upgradeData,true);
            }
        }
        for(String[] _upgradeData:upgradeDatas){
            executeUpgrade(null,_upgradeData,false);
        }
    }

    private void executeUpgrade(Long modelId,String[] upgradeData,boolean hasModelField) {
        if(upgradeData==null || upgradeData.length<MODEL_FIELD+1){
            log.warn("upgradeData error."+ JSONUtils.toString(upgradeData));
            return;
        }
        // In the per-model pass, a model id that IDUtils.isNull rejects or a descriptor without a
        // model column is logged and skipped.
        if(hasModelField){
            if(IDUtils.isNull(modelId)){
                log.warn("modelId is null");
                return;
            }
            if(StringUtils.isEmpty(upgradeData[MODEL_FIELD])){
                log.info("model-Field is null");
                return;
            }
        }else{
            //无需模型过滤的不需要分开执行
            if(StringUtils.isNotEmpty(upgradeData[MODEL_FIELD])){
                return;
            }
        }
        // Only the zh_CN translation is copied into the main column.
        String upgrade_lang = "zh_CN";
        try {
            // The first statement fills values equal to '' and the second those equal to a single
            // space. Both run in one try, and a failure in either is logged with its stack trace
            // and rethrown.
            SqlBuilder sql = getSqlBuilder(modelId, upgradeData, upgrade_lang);
            DB.execute(BgBaseConstant.epm, sql);
            sql = getSqlBuilder1(modelId, upgradeData, upgrade_lang);
            DB.execute(BgBaseConstant.epm, sql);
        }catch (Throwable ex){
            log.error("executeUpgrade-error",CommonServiceHelper.getStackTraceStr(ex));
            throw ex;
        }
    }

    /**
     * Builds the update for columns holding ''. For t_eb_model and fname with a metadata length
     * of, say, 100, the value becomes left(l.fname, 100) taken from t_eb_model_l, where fid
     * matches and flocaleid is zh_CN. The EXISTS clause limits the update to rows that have such a
     * translation, so rows without one keep their blank instead of receiving the subquery's null.
     */
    @NotNull
    private static SqlBuilder getSqlBuilder(Long modelId, String[] upgradeData, String upgrade_lang) {
        //目标字段 长度存在差异时，需要在此取短值；
        String main_Table = upgradeData[MAIN_TABLE];
        String lang_Table= main_Table+"_l";
        String lang_Field = upgradeData[LANGUAGE_FIELD];
        String lang_length = upgradeData[LANGUAGE_LENGTH];
        if(StringUtils.isEmpty(lang_length)){
            // The metadata field name is the column without its first letter, so fname is looked
            // up as name.
            lang_length = String.valueOf(MetaUtils.getMetaLength(upgradeData[ENTITY_NUMBER], lang_Field.substring(1)));
        }
        String model_Field = upgradeData[MODEL_FIELD];
        SqlBuilder sql = new SqlBuilder();
        // With a model column, the model id is bound as the only parameter; without one nothing is
        // bound, and every blank row in the table qualifies.
        if(StringUtils.isNotEmpty(model_Field)){
            sql.append("update "+main_Table+" set "+lang_Field+" = (select left(l."+lang_Field+", " +lang_length+ ") " +
                    "from "+lang_Table+" l where l.fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"') " +
                    "where " +model_Field+" = ?  and "+lang_Field+" = '' and exists (select 1 from "+lang_Table+" where fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"')",new Object[]{modelId});
        } else {
            sql.append("update "+main_Table+" set "+lang_Field+" = (select left(l."+lang_Field+", " +lang_length + ") " +
                    "from "+lang_Table+" l where l.fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"') " +
                    "where "+lang_Field+" = '' and exists (select 1 from "+lang_Table+" where fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"')");
        }
        return sql;
    }
    /**
     * Builds the same statement as getSqlBuilder, except that it matches values equal to a single
     * space instead of an empty string.
     */
    @NotNull
    private static SqlBuilder getSqlBuilder1(Long modelId, String[] upgradeData, String upgrade_lang) {
        //目标字段 长度存在差异时，需要在此取短值；
        String main_Table = upgradeData[MAIN_TABLE];
        String lang_Table= main_Table+"_l";
        String lang_Field = upgradeData[LANGUAGE_FIELD];
        String lang_length = upgradeData[LANGUAGE_LENGTH];
        if(StringUtils.isEmpty(lang_length)){
            lang_length = String.valueOf(MetaUtils.getMetaLength(upgradeData[ENTITY_NUMBER], lang_Field.substring(1)));
        }
        String model_Field = upgradeData[MODEL_FIELD];
        SqlBuilder sql = new SqlBuilder();
        if(StringUtils.isNotEmpty(model_Field)){
            sql.append("update "+main_Table+" set "+lang_Field+" = (select left(l."+lang_Field+", " +lang_length+ ") " +
                    "from "+lang_Table+" l where l.fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"') " +
                    "where " +model_Field+" = ?  and "+lang_Field+" = ' ' and exists (select 1 from "+lang_Table+" where fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"')",new Object[]{modelId});
        } else {
            sql.append("update "+main_Table+" set "+lang_Field+" = (select left(l."+lang_Field+", " +lang_length + ") " +
                    "from "+lang_Table+" l where l.fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"') " +
                    "where "+lang_Field+" = ' ' and exists (select 1 from "+lang_Table+" where fid = "+main_Table+".fid and flocaleid = '"+upgrade_lang+"')");
        }
        return sql;
    }

}
