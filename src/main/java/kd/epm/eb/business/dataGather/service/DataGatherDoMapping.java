/*
 * Maps general-ledger middle-table rows to model dimension member numbers and a signed amount,
 * through one shared instance. getMappingDims stores the model cache, and getSingleMappingDimsLoop
 * then computes each row's value from its debit/credit direction. For each dimension key,
 * getDimMapTransfer takes a fixed default, a scheme-derived period or currency, or a mapped value.
 * A mapped value comes from the member-mapping table, then a source field, then a default member.
 * Failures travel as strings starting with "ERR!" and mark the row as failed instead of stopping
 * the batch, except a custom dimension with no result, which throws. The two lookup maps are reset
 * at the start of each run and shared with the member-mapping and source-field helpers.
 */
package kd.epm.eb.business.dataGather.service;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @description 维度维员成员对应
 */
public class DataGatherDoMapping {

    /**
     * For non-BGM applications these dimensions take a fixed default number. This set is checked
     * before the scheme set, so it wins if a key appears in both.
     */
    private static final Set<String> DEFAULTDIMSMAP = Sets.newHashSet("Process", "Scenario", "DataType", "InternalCompany", "ChangeType", "Version", "AuditTrail");//标准模板方式维度成员取默认值
    /**
     * The BGM counterpart of the default set, selected when the parameter's application is BGM.
     */
    private static final Set<String> DEFAULTDIMSMAP_BGM = Sets.newHashSet("Version", "AuditTrail", "ChangeType", "InternalCompany", "DataType", "Metric");//标准模板方式维度成员取默认值
    /**
     * In non-BGM mode these dimensions are resolved from the collection scheme and the row's
     * ledger period.
     */
    private static final Set<String> SCHEMADIMSMAP = Sets.newHashSet("Year", "Period", "Currency");//标准模板方式维度成员取分录实体
    private static final Set<String> SCHEMADIMSMAP_BGM = Sets.newHashSet("BudgetPeriod", "Currency");//标准模板方式维度成员取分录实体

    //缓存用Map是公用成员表多次查询，
    private Map<String, DataGatherGLTypeRange> acctTypeValues_out;// 从对应表取到的总帐科目值 null：未找到
    /**
     * Passed only to the source-field mapping helper, and recreated for each run.
     */
    private Map<String, Set<String>> ebTypeValues_out;
    /**
     * Assigned in getMappingDims before the row loop, because the source-field mapping reads it
     * for every row.
     */
    private IModelCacheHelper modelcache;

    private DataGatherDoMapping() {
    }

    private static class InnerClass {
        /**
         * Holder idiom: the single instance is created on first call to getInstance. The instance
         * keeps the model cache and lookup maps as fields, so runs are serialized on the instance.
         */
        private static DataGatherDoMapping instance = new DataGatherDoMapping();
    }

    public static DataGatherDoMapping getInstance() {
        return InnerClass.instance;
    }


    /**
     * 主要逻辑处理同一时间顺序
     * 维度成员赋值，求和
     */
    public synchronized boolean getMappingDims(IModelCacheHelper modelcache, DataGatherCollectScheme collectSchemeInfo, List<DataGatherMiddleTable> GlDataTableDatas,List<String> allDimKey, DataGatherHandCallParam param) {
        // A null or empty row list returns true without touching the instance state.
        if (GlDataTableDatas!=null&&GlDataTableDatas.size()!=0) {
            this.modelcache = modelcache;
            return this.getSingleMappingDimsLoop(collectSchemeInfo, GlDataTableDatas,allDimKey, param);
        }
        return true;
    }

    /**
     * @description 单条数据根据维度映射处理逻辑
     */
    private boolean getSingleMappingDimsLoop(DataGatherCollectScheme collectSchemeInfo, List<DataGatherMiddleTable> GlDataTableDatas, List<String> allDimKey, DataGatherHandCallParam param) {
        if (GlDataTableDatas == null || GlDataTableDatas.size() == 0) {
            return true;
        }
        Map<String, String> ebDimMap = null;
        //accountId ,type  获取总账帐套的科目类型
        this.acctTypeValues_out = new HashMap<>(DataGatherCommon.initSize);
        this.ebTypeValues_out = new HashMap<>(DataGatherCommon.initSize);
        // Set to true as soon as one row maps successfully, so the method returns false only when
        // every row fails.
        boolean returns=false;
        for (DataGatherMiddleTable GLDataTableData : GlDataTableDatas) {
            ebDimMap = new HashMap<>(DataGatherCommon.initSize);
            Object value = null;//1,正数值+debitfor-creditfor -1,负数值+creditfor-debitfor
            // For direction "1" the value is debit minus credit; for "-1" it is credit minus
            // debit. For example, debit 100 and credit 30 give 70 or -70. Any other direction
            // leaves the value null.
            switch (GLDataTableData.getDc()) {
                case "-1":
                    value = (double) GLDataTableData.getCreditfor() - (double) GLDataTableData.getDebitfor();
                    break;
                case "1":
                    value = (double) GLDataTableData.getDebitfor() - (double) GLDataTableData.getCreditfor();
                    break;
            }

            // ebDimMap is filled as a side effect, and the returned string matters only for the
            // "ERR!" check.
            String dimNumber = getDimMapTransfer(collectSchemeInfo, ebDimMap, allDimKey, GLDataTableData, param);
            //维度转换过程失败终止转换
            if (dimNumber.startsWith("ERR!")) {
                // Only the text between the first and second "!" is kept. The dimensions mapped
                // before the failure are appended to show where mapping stopped.
                GLDataTableData.setEbDimInfo(StringUtils.join(new String[]{dimNumber.split("!")[1], ebDimMap.size() > 0 ? ebDimMap.toString() : ""}));
                GLDataTableData.setIsSuc("0");
                // Failed rows keep no value and no dimension map.
                continue;
            }
            //按照模板维度排序，输出到导入表
            LinkedHashMap<String, String> ebDimMapSort = DataGatherCommon.getDimValuesLinkedHashMap(allDimKey, ebDimMap);
            GLDataTableData.setEbDimMap(ebDimMapSort);
            GLDataTableData.setEbDimInfo(DataGatherCommon.conform2Str(ebDimMapSort));
            GLDataTableData.setIsSuc("1");
            //设置值
            GLDataTableData.setValue(value);

            returns=true;
        }
        return returns;
    }

    /**
     * 取值目标对象的维度
     */
    private String getDimMapTransfer(
            DataGatherCollectScheme collectSchemeInfo,
            Map<String, String> ebDimMap,
            List<String> allDimKey,
            DataGatherMiddleTable GLDataTableData, DataGatherHandCallParam param) {

        // Processing continues only when both the scheme and its mapping exist; otherwise every
        // row gets the same error.
        if (collectSchemeInfo!=null&&collectSchemeInfo.getDimMpping()!=null) {
        } else {
            return DataGatherCommon.getNoMatchInfo(ResManager.loadKDString("未设置采集方案或采集方案未设置映射。", "DataGatherDoMapping_0", "epm-eb-business"));
        }

        List<DataGatherMappingDimEntry> dimMappings = collectSchemeInfo.getDimMpping().getDimMemberMapping();
        if ((dimMappings == null) || (dimMappings.size() == 0)) {
            return DataGatherCommon.getNoMatchInfo(ResManager.loadKDString("没有设置源字段", "DataGatherDoMapping_1", "epm-eb-business"));
        }

        // Keys are processed in template order, and the first error returns at once, leaving
        // earlier keys in ebDimMap.
        for (String dimKey : allDimKey) {
            String dimNumber = "";

            if (this.isContainsDefaultDims(dimKey, param)) {
                dimNumber = DataGatherCommon.getDefaultDimNumber(dimKey);
            } else if (this.isContainsDimsInSchema(dimKey, param)) {//以常量值方式处理
                // The ledger period is parsed from its text form, so a non-numeric period throws
                // NumberFormatException.
                dimNumber = this.getDimNumberFromSchema(dimKey, collectSchemeInfo, Long.valueOf(GLDataTableData.getGlPeriod().toString()), param);
            } else {
                dimNumber = this.getDimNumberByMap(dimKey,dimMappings, GLDataTableData,collectSchemeInfo.getGlGather());
            }
            // An entity that maps successfully must also be in the scheme's applicable
            // organisations. For example, a result "E01" missing from that set becomes an error
            // carrying "E01".
            if (!dimNumber.startsWith("ERR!") && dimKey.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber()) && !collectSchemeInfo.getMixOrgs().contains(dimNumber)) {
                dimNumber = DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("组织映射成“%1”后不在适用组织范围。",
                        "DataGatherDoMapping_2", "epm-eb-business", dimNumber));
            }

            if (dimNumber.startsWith("ERR!")) {
                return dimNumber;
            } else {
                ebDimMap.put(dimKey, dimNumber);
            }
        }

        return ebDimMap.toString();
    }

    /**
     * 1.设置是否为step2里EB标准和BGM标准方式维度
     */
    private boolean isContainsDimsInSchema(String dimKey, DataGatherHandCallParam param) {
        // BGM applications use the BGM set; every other application uses the standard set.
        if (DataGatherRunService.checkAppNum(param, ApplicationTypeEnum.BGM)) {
            return SCHEMADIMSMAP_BGM.contains(dimKey);
        }
        return SCHEMADIMSMAP.contains(dimKey);
    }

    /**
     * 取静态维度值 默认维度 非默认维度
     */
    private boolean isContainsDefaultDims(String dimKey, DataGatherHandCallParam param) {
        if (DataGatherRunService.checkAppNum(param, ApplicationTypeEnum.BGM)) {
            return DEFAULTDIMSMAP_BGM.contains(dimKey);
        }
        return DEFAULTDIMSMAP.contains(dimKey);
    }

    /**
     * 根据EB模型维度映射转换取得EB维度取值
     */
    private String getDimNumberByMap(String dimKey,List<DataGatherMappingDimEntry> dimMappings, DataGatherMiddleTable GLDataTableData, DataGatherGL glGather) {
        if ((dimMappings == null) || (dimMappings.size() == 0)) {
            return DataGatherCommon.getNoMatchInfo(SysDimensionEnum.getEnumByNumber(dimKey) == null ? dimKey :
                    ResManager.loadResFormat("“%1”没有设置源字段。", "DataGatherDoMapping_3", "epm-eb-business",
                            SysDimensionEnum.getEnumByNumber(dimKey).getChineseName()));
        }

        // Without ledger row members, neither the member-mapping nor the source-field method has
        // input to work from.
        if(GLDataTableData == null || GLDataTableData.getGlRowMembers() == null){
            return DataGatherCommon.getNoMatchInfo(SysDimensionEnum.getEnumByNumber(dimKey)==null? dimKey :
                    ResManager.loadResFormat("%1总账", "DataGatherDoMapping_5", "epm-eb-business",
                            SysDimensionEnum.getEnumByNumber(dimKey).getChineseName()));
        }

        String returns="";
        // Every entry for this key is processed. Step one overwrites the result unconditionally,
        // so a later matching entry with a mapping id replaces an earlier result.
        for (DataGatherMappingDimEntry dimMapping : dimMappings) {
            if (!dimKey.equalsIgnoreCase(dimMapping.getDimKeyNumber())) {
                continue;
            }

            //映射方式1：通过维度成员映射表取得
            if (dimMapping.getDimMappingID().compareTo(0L) > 0) {
                returns = DataGatherDoMemberMapping.getInstance().getMappingNumberByMemberMapping(dimMapping.getMemberMapping(),
                        GLDataTableData.getGlRowMembers(), this.acctTypeValues_out);
            }

            //映射方式2：字段映射方式，设置对应的数据字段
            if ((StringUtils.isEmpty(returns)||returns.startsWith("ERR!")) && !StringUtils.isEmpty(dimMapping.getSourceFieldTable())) {
                returns = DataGatherDoSourceFieldMapping.getInstance().getDimNumberBySourceField(modelcache, dimMapping, GLDataTableData,glGather,
                        this.acctTypeValues_out, this.ebTypeValues_out);
            }

            //映射方式3：默认维度成员
            if ((StringUtils.isEmpty(returns)||returns.startsWith("ERR!"))  && dimMapping.getDimDefaultID().compareTo(0L) > 0) {
                returns = dimMapping.getDimDefaultNumber();
            }
        }


        // A non-empty result is returned as is, including an "ERR!" string from the last step
        // tried.
        if (!StringUtils.isEmpty(returns)) {
            return returns;
        }

        //请参考错误提示：无设置或无返回值
        if (SysDimensionEnum.getEnumByNumber(dimKey)==null) {
            throw new KDBizException(ResManager.loadResFormat(
                    "自定义维度[%1]没有映射，请新建[采集配置方案]后重试。",
                    "DataGatherDoMapping_13", "epm-eb-business",dimKey));
        }else{
           String dimMappingFailedMsg = ResManager.loadResFormat(
                    "维度[%1]映射失败。",
                    "DataGatherDoMapping_6", "epm-eb-business", dimKey);
           String mappingFailedMsg = ResManager.loadResFormat(
                    "“%1”映射设置的源字段不匹配。",
                    "DataGatherDoMapping_4", "epm-eb-business", SysDimensionEnum.getEnumByNumber(dimKey).getChineseName());
           // This branch runs only for system dimensions, and it returns the message that the
           // source field does not match.
           return DataGatherCommon.getNoMatchInfo(SysDimensionEnum.getEnumByNumber(dimKey) == null ? dimMappingFailedMsg:mappingFailedMsg);
        }

    }

    /**
     * 取得标准模板方式对应的维度值
     */
    private String getDimNumberFromSchema(String dimKey, DataGatherCollectScheme collectSchemeInfo,
                                           Long GLPeriod, DataGatherHandCallParam param) {
        // An application that is neither EB nor BGM gets an empty string. BGM is checked second,
        // so its result would replace an EB result.
        String returns="";
        if(DataGatherRunService.checkAppNum(param, ApplicationTypeEnum.EB)){
            returns = DataGatherPeriodsEB.getInstance().getDimNumberFromSchema(dimKey, collectSchemeInfo, GLPeriod);
        }
        if(DataGatherRunService.checkAppNum(param, ApplicationTypeEnum.BGM)){
            returns=DataGatherPeriodsBGM.getInstance().getDimNumberFromSchema(dimKey, collectSchemeInfo, GLPeriod);
        }
        return returns;
    }

}
