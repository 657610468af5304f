/*
 * Describes how adjust-bill validation reads a bill, either from an open form or from a batch
 * operation. It also provides a default routine that turns the flat detail rows into grouped entry
 * rows. convertToAdjustEntity reads adjdetailentity and merges the rows that share a row number,
 * taken from ordersign or from their sequence. For each row it collects the dimension members and
 * the values of each period, then clears and rebuilds entryentity. On a non-EB bill in save or
 * not-pass status, members missing from the model's dimension view are blanked, and that row's
 * balance and budget fields are cleared. Implementations must answer the entry, model and
 * dimension lookups for the same bill.
 */
package kd.epm.eb.business.adjust.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 对接多个表单类型的调整单据校验
 *  单表 批量
 */
public interface IAdjustValidatorSource {

    IModelCacheHelper getModelCache(Long modelId);

    Object getValue(String prop);

    DynamicObjectCollection getEntryEntity(String prop);

    /**
     * 锁定行 启用多行
     */
    void setEnable(Boolean enable, int index, String... keys);


    DynamicInfoCollection getCachePeriodInfo();

    DynamicInfoCollection getCustomDimsInfoCache();

    String getFormType();

    boolean isEbForm();

    void setResponseTheChanged(boolean need);

    /**
     * 单体校验
     * @param opType
     */
    void singleValidate(String opType);

    boolean checkAdjustment(String operateType);

    boolean isCheckModel();

    /**
     * The defaults do nothing and return null, so only batch sources have a current object.
     */
    default  void setDynObj4Batch(DynamicObject obj){}
    default DynamicObject getDynObj4Batch(){
        return null;
    }


    /**
     * 自定义维度迁移过渡
     */
    Map<String, String> getCustomDimMap();

    /**
     * 转换单据自定义维度为暂存对象 DynamicInfo 过渡自定义维度迁移代码
     */
    default void convertToAdjustEntity(boolean needQuery) {
        // Both key lists depend on the form type, so EB and non-EB bills use different columns.
        List<String> entryEntityKeys = AbstractAdjustValidator.getEntityKeys(isEbForm());
        String[] periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(isEbForm());

        DynamicObjectCollection adjDetail = getEntryEntity("adjdetailentity");
        // An empty detail leaves entryentity exactly as it was.
        if (adjDetail.isEmpty()) {
            return;
        }
        List<String> keyList = new ArrayList<>(entryEntityKeys);
        // Each grouped row holds its dimension values followed by groupnum, row and peroids, and
        // the value lists built below follow this order.
        Collections.addAll(keyList, new String[]{"groupnum", "row", "peroids"});
        DynamicInfoCollection rowInfoObjects = new DynamicInfoCollection( ResManager.loadKDString("抽取行信息-组织，预算科目,度量,自定义维度1-8,分组编号,同行标志,期间列表","BaseEbAdjustBillEditPlugin_23","epm-eb-formplugin", new Object[0])
                ,keyList.toArray(new String[1]));
        // This counter numbers only rows that have no ordersign.
        int rowIndex = 0;
        Map<Object, DynamicObject> cacheDynamicObject = null;
        // With needQuery, dimension objects are replaced by cached copies found by id; without it,
        // the custom-dimension remapping path below is used.
        if (needQuery) {
            cacheDynamicObject = AdjustHelper.getCacheDynamicObject(adjDetail, entryEntityKeys);
        }
        // 当前调整单的自定义维度映射关系
        Map<String, String> customDimMap = getCustomDimMap();
        //多公司多自定义维度迁移
        Map<Integer, List<String>> needClearKeyMap = new HashMap<>(16);
        for (DynamicObject row : adjDetail) {
            String orderSign = row.getString("ordersign");
            String rowNum;
            String periodOrder = null;
            // 有顺序标志时按 行号:期间顺序 解析，否则按明细顺序编号
            if (StringUtils.isNotEmpty(orderSign)) {
                // For example, ordersign "3:2" gives row "3" and period order "2", and every
                // detail row with row "3" merges into one entry row.
                rowNum = orderSign.split(":")[0];
                periodOrder = orderSign.split(":")[1];
            } else {
                // A row without ordersign gets its own number and no period group.
                rowNum = String.valueOf(rowIndex);
                rowIndex++;
            }

            //多公司多自定义维度迁移
            List<String> needClearKey = new ArrayList<>(10);
            // 缓存抽取行信息
            DynamicInfoCollection.InfoObject info = rowInfoObjects.getInfoByOneProp("row", rowNum);

            //如果是空的话，不需要进行分组多列行取值了
            if (info == null) {
                List<Object> entryCommonVals = new ArrayList<>(10);
                // Values are keyed by column position so that remapped custom dimensions come out
                // in position order.
                Map<Integer, Object> entryObjects = new TreeMap<>(Comparator.comparingInt(o1 -> o1));
                int order = 0;
                // 主表字段
                for (String key : entryEntityKeys) {
                    Object object = row.get(key);
                    entryObjects.put(order++, object);
                }

                for (String key : entryEntityKeys) {
                    Object object = row.get(key);
                    if (!needQuery) {
                        //多公司多自定义维度迁移  避免脏的调整单  和维度管理中自定义维度不匹配产生的错误
                        if (null != object && null != customDimMap && key.contains("customdim")) {
                            // number不支持多语言，使用longnumber
                            String longnumber = ((DynamicObject) object).getString("longnumber");
                            // 自定义维度编码
                            String dimensionNumber = longnumber.split("!")[0];
                            // 原维度在调整单位置
                            int sourceIndex = Integer.parseInt(key.replace("customdim", ""));
                            // 遍历迁移过后自定义维度所对应的调整单上的字段，
                            // customDimMap：key为调整单上的自定义维度字段，value为维度编码
                            for (Map.Entry<String, String> entry : customDimMap.entrySet()) {
                                // 维度编码
                                String value = entry.getValue();
                                // 当前自定义维度在调整单字段
                                String dimKey = entry.getKey();
                                // 原维度编码和新维度编码一致
                                if (dimensionNumber.equals(value)) {
                                    // 实际位置
                                    int index = Integer.parseInt(dimKey.replace("adjcustomdim", ""));
                                    // 原自定义维度在调整单的值和实际的不一致
                                    if (sourceIndex != index) {
                                        // 原来的key后续不回填，相当于删除
                                        needClearKey.add(key);
                                    }
                                    // 新的位置重新赋值
                                    entryObjects.put(index + 2, object);
                                    break;
                                }
                            }
                        }
                        // In this path the loop only remaps values, and they are added from
                        // entryObjects afterwards.
                        continue;
                    }
                    if (object instanceof DynamicObject) {
                        // 维度字段数据
                        Object id = ((DynamicObject) object).get("id");
                        if (null != cacheDynamicObject) {
                            entryCommonVals.add(cacheDynamicObject.get(id));
                        }
                    } else {
                        entryCommonVals.add(object);
                    }
                }

                // Adds the dimension values in position order, after any remapping.
                if (!needQuery && entryObjects.size() > 0) {
                    for (Map.Entry<Integer, Object> entry : entryObjects.entrySet()) {
                        entryCommonVals.add(entry.getValue());
                    }
                }
                // groupnum and the row number come next, matching the keyList columns.
                entryCommonVals.add(row.get("groupnum"));
                entryCommonVals.add(rowNum);
                // Only rows with an ordersign get a period collection, and the fill step below
                // skips rows whose peroids value is null.
                if (StringUtils.isNotEmpty(orderSign)) {
                    DynamicInfoCollection periodInfos = new DynamicInfoCollection( ResManager.loadKDString("期间分组信息，期间、可调减限额、预算余额、预算数、调整数、调整后、调整原因、顺序","BaseEbAdjustBillEditPlugin_24","epm-eb-formplugin", new Object[0])
                            ,new String[]{isEbForm() ? "period" : "budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata",
                            "finaldata", "adjexplain", "beyond", "ordersign"});

                    List<Object> periodGroupVals = new ArrayList<>(10);
                    // 设置分组期间值
                    for (String key : periodGroupKeys) {
                        periodGroupVals.add(row.get(key));
                    }
                    // periodOrder fills the final ordersign column, and that column later becomes
                    // the suffix of each period field name.
                    periodGroupVals.add(periodOrder);
                    periodInfos.addInfo(periodGroupVals.toArray());
                    entryCommonVals.add(periodInfos);
                }
                rowInfoObjects.addInfo(entryCommonVals.toArray());
            } else if (StringUtils.isNotEmpty(orderSign)) {
                DynamicInfoCollection periodInfos = (DynamicInfoCollection)info.getValueByPropName("peroids");
                List<Object> periodGroupVals = new ArrayList<>(10);
                // 设置分组期间值
                for (String key : periodGroupKeys) {
                    periodGroupVals.add(row.get(key));
                }
                periodGroupVals.add(periodOrder);
                periodInfos.addInfo(periodGroupVals.toArray());
            }
            //多公司多自定义维度迁移
            if (CollectionUtils.isNotEmpty(needClearKey)) {
                // Recorded by row number so that the fill step skips these fields for this row.
                needClearKeyMap.put(Integer.parseInt(rowNum),needClearKey);
            }
        }

        // One entry row is created for each distinct row number.
        int entryRowCounts = rowInfoObjects.getValues().size();
        // Clearing before creating makes entryentity hold exactly the grouped rows.
        deleteEntryData("entryentity");
        batchCreateNewEntryRow("entryentity", entryRowCounts);

        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");

        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(getBizModelId());
        String billStatus = (String)getValue("billstatus");

        // The member check applies only to bills in save or not-pass status.
        boolean isSaveStatus = AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus) || AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus);

        for (int rowNum = 0; rowNum < entryRowCounts; rowNum++) {
            // Entry index rowNum is filled from the grouped row whose row number equals it.
            DynamicInfoCollection.InfoObject row = rowInfoObjects.getInfoByOneProp("row", String.valueOf(rowNum));
            if (row == null) {
                continue;
            }
            DynamicObject rowObj = getEntryRowEntity("entryentity", rowNum);
            boolean rowCompleted = true;
            for (String key : entryEntityKeys) {
                //多公司多自定义维度迁移  --- val 回填不上
                if (needClearKeyMap.containsKey(rowNum)) {
                    List<String> needClearKey = needClearKeyMap.get(rowNum);
                    if (needClearKey.contains(key)) {
                        continue;
                    }
                }
                DynamicObject memberObj = (DynamicObject)row.getValueByPropName(key);
                // 只有保存单据需要检查成员是否存在, eb表单不检查
                if (memberObj != null && isSaveStatus
                    && (!key.contains("customdim") || customDimKeys.contains("adj" + key)) && !isEbForm()) {

                    String dimNumber;
                    // Custom keys are resolved through their "adj" control key, and the others by
                    // substring match on the key in lower case.
                    if (key.startsWith("customdim")) {
                        dimNumber = getCurrentDimNumber("adj" + key.toLowerCase());
                    } else {
                        dimNumber = getCurrentDimNumber(key.toLowerCase());
                    }
                    Long dimViewId = dimViewMap.get(dimNumber);
                    // The member is looked up in the dimension view that the business model maps
                    // to that dimension.
                    Member dimMember = modelCacheHelper.getMember(dimNumber, dimViewId, memberObj.getLong("id"));
                    if (dimMember == null) {
                        // A member that cannot be found marks the row incomplete and leaves its
                        // field empty.
                        rowCompleted = false;
                        memberObj = null;
                    }
                }
                rowObj.set("adj" + key, memberObj);
            }
            rowObj.set("adjgroupnum", row.getValueByPropName("groupnum"));

            // 期间按照分组信息设置
            DynamicInfoCollection periodGroups = (DynamicInfoCollection)row.getValueByPropName("peroids");
            //预算数兜底 所有期间都为空
            if(periodGroups != null){
            // Checked once per row, and the implementation may cache the answer.
            boolean isExistControlDim = isExistControlDim();
            for (DynamicInfoCollection.InfoObject group : periodGroups.getValues()) {
                String order = (String)group.getValueByPropName("ordersign");
                for (String key : periodGroupKeys) {
                        // 不存在控制维度时的三个余额字段
                        if (("budgetbalance".equals(key) || "limitbalance".equals(key) || "limitbalanceshow".equals(key)) && !isExistControlDim) {
                            BigDecimal budgetBalance = (BigDecimal) group.getValueByPropName(key);
                            // 行成员不完整时扣减期间不显示数值
                            if (!rowCompleted) {
                                // 置为0，避免保存时存在有脏的数据被更新成功
                                budgetBalance = BigDecimal.ZERO;
                            }
                            // The field name adds the period order, so key budgetbalance with
                            // order "2" writes adjbudgetbalance2.
                            rowObj.set("adj" + key + order, BigDecimal.ZERO.compareTo(budgetBalance) == 0 ? null : budgetBalance);
                        } else {
                            // 存在控制维度，或者非余额字段
                            rowObj.set("adj" + key + order, group.getValueByPropName(key));
                            // 如果行成员不完整，期间层字段需要清空，避免数据不一致
                            if (!rowCompleted
                                    && ("budgetbalance".equals(key)
                                    || "budgetdata".equals(key)
                                    || "limitbalance".equals(key)
                                    || "limitbalanceshow".equals(key))) {
                                rowObj.set("adj" + key + order, null);
                            }
                        }
                    }
                }
            }
        }
    }

    void deleteEntryData(String prop);

    void batchCreateNewEntryRow(String prop, int rowNum);

    Long getModelId();

    Long getBizModelId();

    /**
     * 获取行数据
     */
    DynamicObject getEntryRowEntity(String prop, int rowIndex);


    /**
     * 获取视图维度名
     *
     * @return
     */
    String getCurrentDimNumber(String controlKey);

    /**
     * 是否存在控制维度
     */
    boolean isExistControlDim();

}
