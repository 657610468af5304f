package kd.epm.eb.business.applybill.util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillUtils {

    /**
     * For each dimension not set by hidden, column or row members, this gives the dimension's
     * "none" member, keyed by dimension number.
     */
    public Map<String, String> getDefaultAddDimMembers(List<Dimension> dimensionList, Map<String, String> hideDimMembers, Map<String, String> colDimMembers, Map<String, String> rowDimMembers) {
        Map<String, String> defaultDimMembers = new HashMap<>(16);
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!hideDimMembers.containsKey(number) && !colDimMembers.containsKey(number)
                    && !rowDimMembers.containsKey(number)) {
                String memNumber = e.getNoneNumber();
                defaultDimMembers.put(number, memNumber);
            }
        });
        return defaultDimMembers;
    }

    /**
     * Same as getDefaultAddDimMembers, but the row members map each dimension to a set of members;
     * only the keys are checked.
     */
    public Map<String, String> getDefaultAddDimMembers2(List<Dimension> dimensionList, Map<String, String> hideDimMembers, Map<String, String> colDimMembers, Map<String, Set<String>> rowDimMembers) {
        Map<String, String> defaultDimMembers = new HashMap<>(16);
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!hideDimMembers.containsKey(number) && !colDimMembers.containsKey(number)
                    && !rowDimMembers.containsKey(number)) {
                String memNumber = e.getNoneNumber();
                defaultDimMembers.put(number, memNumber);
            }
        });
        return defaultDimMembers;
    }

    /**
     * A null or empty id set returns without calling the service.
     */
    public void deleteDimQuote(Set<Long> billIds) {
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.ApplyBill.getType(), billIds});
    }

    /**
     * Keys of the map are bill numbers and values are template ids. Rows for all those bills are
     * deleted from every entry table of every template; null or empty table names are skipped.
     */
    public void deleteBillEntryData(Map<String, Set<Long>> templateInBill) {
        Set<String> billNos = templateInBill.keySet();
        Set<Long> templates = new HashSet<>(16);
        templateInBill.values().forEach(templates::addAll);
        Map<Long, kd.epm.eb.common.Pair<String, String>> tempEntryTable = ApplyTemplateUtils.getTempEntryTable(templates);
        List<String> tables = tempEntryTable.values().stream().map(tab -> tab.p1).collect(Collectors.toList());

        String preSql = "delete from ";
        //单据编号中的单引号需转义
        String nextSql = " where fbillnumber in " + billNos.stream().map(no -> no.replace("'", "''")).collect(Collectors.joining("','", "('", "')"));
        for (String table : tables) {
            if (table != null && !kd.bos.util.StringUtils.isEmpty(table)) {
                executeSql(preSql + table + nextSql);
            }
        }
    }

    private void executeSql(String sql) {
        DB.execute(DBRoute.of("epm"), sql);
    }


    /**
     * Builds null-valued OLAP entries for the detail rows, and for the subtotal rows where
     * enabled, of the given bills, grouped by dataset, then saves them so the stored cube values
     * are cleared.
     */
    public void clearBillOlapData(Map<String, Set<Long>> bills, Map<SchemeAssignDimGroup, Set<String>> schemeAssignRecordIdToMapBills, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Boolean onlyAdded) {
        //按数据集收集需要清空的数据
        Map<Long, List<OlapDataEntry>> dataEntryMap = new HashMap<>(16);
        Set<Long> templates = new HashSet<>(16);
        Long userId = UserUtils.getUserId();
        bills.values().forEach(templates::addAll);

        Set<String> subtotalApplyNumbes = new HashSet<>(16);
        Long modelId;
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(schemeAssignRecordIdToMapBills)) {
            Set<SchemeAssignDimGroup> schemeAssignDimGroups = schemeAssignRecordIdToMapBills.keySet();
            if (CollectionUtils.isNotEmpty(schemeAssignDimGroups)) {
                // Only the first group's model id is used, so all groups are expected to share one
                // model. When it is unknown, modelId stays 0 and no subtotal bills are queried.
                Optional<Long> first = schemeAssignDimGroups.stream().map(s -> s.getModelId()).findFirst();
                if (first.isPresent()) {
                    modelId = first.get();
                    QFilter filter = new QFilter("model", "=", modelId);
                    filter.and(new QFilter("billnumber", "in", bills.keySet()));
                    filter.and(new QFilter("showsubtotal", "=", "1"));
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_bgapplybill", "billnumber", filter.toArray());
                    if (query != null && (!query.isEmpty())) {
                        for (DynamicObject dynamicObject : query) {
                            subtotalApplyNumbes.add(dynamicObject.getString("billnumber"));
                        }
                    }
                } else {
                    modelId = 0L;
                }
            } else {
                modelId = 0L;
            }
        } else {
            modelId = 0L;
        }

        DynamicObjectCollection templateInfos = QueryServiceHelper.query("eb_applytemplate", "id, cachedata_tag, dataset_id,number,entrycfgjson_tag", new QFilter[]{new QFilter("id", "in", templates)});
        if (templateInfos == null || templateInfos.size() == 0) {
            return;
        }
        // Duplicate ids keep the last row read.
        Map<Long, DynamicObject> templateConfigMap = templateInfos.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (n1, n2) -> n2));

        Set<Long> allTemps = new HashSet<>(16);
        Map<SchemeAssignDimGroup, Set<Long>> schemeAssignRecordIdMapTemps = new HashMap<>(16);
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(schemeAssignRecordIdToMapBills)) {
            schemeAssignRecordIdToMapBills.forEach((schemeAssignDimGroup, billNums) -> {
                billNums.forEach(billNum -> {
                    Set<Long> tempIds = bills.get(billNum);
                    if (tempIds != null) {
                        Set<Long> temps = schemeAssignRecordIdMapTemps.computeIfAbsent(schemeAssignDimGroup, key -> new HashSet<>(16));
                        temps.addAll(tempIds);
                        allTemps.addAll(tempIds);
                    }
                });
            });
        }
        //模板列的编辑类型配置
        FormTypeEnum formTypeEnumByBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(ApplyBillType.APPLY.getNumber());
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> templateColConfigMap = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateIds(new ArrayList<>(allTemps), formTypeEnumByBillType);

        schemeAssignRecordIdMapTemps.forEach((schemeAssignDimGroup, tempIds) -> {
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            Set<String> refBillNums = schemeAssignRecordIdToMapBills.get(schemeAssignDimGroup);

            // Every template across all bills is visited for each scheme group, not only that
            // group's tempIds. The group's bill numbers limit which rows are read.
            for (Long templateId : templates) {
                DynamicObject template = templateConfigMap.get(templateId);
                if (template == null) {
                    continue;
                }
                Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = templateColConfigMap.get(templateId);
                // colConfigMap is looked up only for templates gathered through scheme groups; a
                // template without column configuration would give null here and fail.
                Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);
                List<String> enableViewCols = getEnableViewCols(colConfig);

                String templateConfig = template.getString("cachedata_tag");
                if (!StringUtils.isNotEmpty(templateConfig)) {
                    continue;
                }

                Long datasetId = template.getLong("dataset_id");
                Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
                //模板配置的隐藏成员
                Map<String, String> hiddenDimMemMap = getHiddenDimMemNumMap(templateConfig, dimViewMap, modelCacheHelper, varInfo);
                //获取表体col/row维度信息
                Map<String, Map<String, Map<String, String>>> colRowDimMembers = getColRowDimMembers(templateId, modelCacheHelper, dataModel, refBillNums, null, onlyAdded, varInfo, true);
                Map<String, Map<String, String>> cols = colRowDimMembers.get("col");
                Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
                // A template with no column or no row members contributes no entries.
                if (cols.size() == 0 || rows.size() == 0) {
                    continue;
                }
                //行列成员组合（这个还要带上隐藏成员和没出现的维度成员)
                List<OlapDataEntry> dataEntries = dataEntryMap.computeIfAbsent(datasetId, k -> new ArrayList<>(16));
                //维度组合
                Map<String, String> defaultAddDimMembers = this.getDefaultAddDimMembers(modelCacheHelper.getDimensionList((datasetId)), hiddenDimMemMap, cols.values().iterator().next(), rows.values().iterator().next());
                //明细数据
                for (Map<String, String> row : rows.values()) {
                    for (Map.Entry<String, Map<String, String>> entry : cols.entrySet()) {
                        //列key
                        String colKey = entry.getKey();
                        // Columns configured as hidden are skipped for detail rows; subtotal rows
                        // below also keep the non-aggregated metric columns.
                        if (!enableViewCols.contains(colKey)) {
                            continue;
                        }
                        Map<String, String> col = entry.getValue();
                        //需要全量填充
                        OlapDataEntry dataEntry = new OlapDataEntry();
                        Map<String, String> dimGroup = new HashMap<>(hiddenDimMemMap);
                        dimGroup.putAll(row);
                        dimGroup.putAll(col);
                        // Entries are put in the order hidden, row, column, defaults, so a later
                        // map wins on a shared key. The default members only cover dimensions
                        // absent from the other three maps, so they never override them.
                        dimGroup.putAll(defaultAddDimMembers);
                        dataEntry.setDimMemMap(dimGroup);
                        // A null value marks this dimension combination to be emptied when the
                        // entries are saved, not filled with a number.
                        dataEntry.setValue(null);
                        dataEntries.add(dataEntry);
                    }
                }

                //汇总行的处理
                if (!subtotalApplyNumbes.isEmpty()) {
                    //分录模板配置
                    EntryTemplateConfig mainEntrytemplateConfig = new EntryTemplateConfig();
                    ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
                    Collection<BaseColumn> columns = columnList.getColumns();
                    List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
                    ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
                    List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(main_collect);
                    List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(main_collect, modelCacheHelper);
                    mainEntrytemplateConfig.setDimKeysList(dimKeyList);
                    mainEntrytemplateConfig.setEntryColumns(main_collect);
                    mainEntrytemplateConfig.setApplyTemplateSubTotal(applyTemplateSubTotal);
                    mainEntrytemplateConfig.setRowDimNums(rowDimNumList);
                    //不汇总的指标列
                    Set<String> notaggkeys = ApplyTemplateUtils.notAggMetricColumn(mainEntrytemplateConfig.getEntryColumns(), modelId);
                    //获取需显示汇总行的单据的行列维度成员
                    Map<String, Map<String, Map<String, String>>> subtotalColRowDimMembers = getColRowDimMembers(templateId, modelCacheHelper, dataModel, subtotalApplyNumbes, null, onlyAdded, varInfo, true);
                    if (subtotalColRowDimMembers == null) {
                        continue;
                    }
                    Map<String, Map<String, String>> detailrows = subtotalColRowDimMembers.get("row");
                    if (detailrows == null || detailrows.isEmpty()) {
                        continue;
                    }
                    //获取汇总行的维度组合
                    List<Map<String, String>> subtotalRowDims = getSubtotalRowDims(mainEntrytemplateConfig, modelCacheHelper, new ArrayList<>(detailrows.values()));
                    if (subtotalRowDims == null || subtotalRowDims.isEmpty()) {
                        continue;
                    }
                    for (Map<String, String> row : subtotalRowDims) {
                        for (Map.Entry<String, Map<String, String>> entry : cols.entrySet()) {
                            //列key
                            String colKey = entry.getKey();
                            if (enableViewCols.contains(colKey) || notaggkeys.contains(colKey)) {
                                Map<String, String> col = entry.getValue();
                                //需要全量填充
                                OlapDataEntry dataEntry = new OlapDataEntry();
                                Map<String, String> dimGroup = new HashMap<>(hiddenDimMemMap);
                                dimGroup.putAll(row);
                                dimGroup.putAll(col);
                                dimGroup.putAll(defaultAddDimMembers);
                                dataEntry.setDimMemMap(dimGroup);
                                dataEntry.setValue(null);
                                dataEntries.add(dataEntry);
                            }

                        }
                    }
                }


            }
        });

        // Entries are saved one dataset at a time, because each dataset has its own dimension
        // list.
        dataEntryMap.forEach((key, value) -> {
            saveOlapData(value, key, userId, modelCacheHelper, null);
        });

    }

    /**
     * Returns every column key whose edit type is not HIDE, keeping map iteration order.
     */
    public List<String> getEnableViewCols(Map<String, ColCfgPropEnum> colConfig) {
        List<String> cols = new ArrayList<>(16);
        for (Map.Entry<String, ColCfgPropEnum> colConfigDetail : colConfig.entrySet()) {
            String key = colConfigDetail.getKey();
            ColCfgPropEnum value = colConfigDetail.getValue();
            if (ColCfgPropEnum.HIDE == value) {
                continue;
            }
            cols.add(key);
        }
        return cols;
    }

    /**
     * Member numbers in the ranges, kept only if they also exist in the dataset's view; if the
     * view has no members the result is empty.
     */
    public List<String> getMemberRanges(List<DimensionMemberRange> dimensionMemberRanges, IModelCacheHelper modelCacheHelper, Long dataSetId, String dimNumber) {
        List<String> memNumbers = new ArrayList<>(16);
        Long viewId = DimensionViewServiceHelper.getViewId(dataSetId, dimNumber);
        memNumbers.addAll(getAllMembersInRange(dimensionMemberRanges, modelCacheHelper, dimNumber, viewId));
        List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
        if (members == null || members.size() == 0) {
            memNumbers.clear();
        } else {
            List<String> memInDataSet = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            memNumbers.retainAll(memInDataSet);
        }
        return memNumbers;
    }

    /**
     * 获取范围内的所有明细成员
     */
    private Set<String> getAllMembersInRange(List<DimensionMemberRange> dimensionMemberRanges, IModelCacheHelper modelCacheHelper, String dimNum, Long viewId) {
        Set<String> memNums = new HashSet<>(16);
        if (dimensionMemberRanges != null) {
            dimensionMemberRanges.forEach(e -> {
                // The scope is parsed with Integer.parseInt, so a non-numeric scope throws
                // NumberFormatException. Only leaf members are kept.
                int scope = Integer.parseInt(e.getScope());
                List<Member> members = modelCacheHelper.getMember(dimNum, viewId, e.getNumber(), scope);
                members.forEach(h -> {
                    if (h.isLeaf()) {
                        memNums.add(h.getNumber());
                    }
                });
            });
        }
        return memNums;
    }

    public CentralAppChain getChainFromCollectBill(DynamicObject billObj) {
        String auditPath = billObj.getString("auditpath");
        CentralAppChain chain;
        // An empty audit path gives a fresh empty chain; otherwise it is deserialized from JSON.
        if (StringUtils.isEmpty(auditPath)) {
            chain = new CentralAppChain();
        } else {
            chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);
        }
        return chain;
    }

    /**
     * 根据科目 组织过滤 明细数据
     * 不含科目/组织字段则不处理
     * 默认分录配置的 科目及组织 包括隐藏的科目组织
     *
     * @param needClearNotDetail 是否清理非明细数据
     */
    public void filterDataByAccountAndOrg(List<Object[]> allRowData, EntryTemplateConfig templateConfig, Set<Long> entitySet, Set<Long> accountSet, boolean needClearNotDetail) {
        Long hidEntityId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
        Long hidAccountId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Account.getNumber());
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // With no organisation set and no account set there is nothing to filter against, and the
        // rows are left untouched.
        if (entitySet == null && accountSet == null) {
            return;
        }
        // A hidden organisation member that is outside the allowed set rules out every row, so the
        // whole list is cleared instead of filtering row by row.
        if (hidEntityId != null && entitySet != null && !entitySet.contains(hidEntityId)) {
            allRowData.clear();
            return;
        }
        if (hidAccountId != null && accountSet != null && !accountSet.contains(hidAccountId)) {
            allRowData.clear();
            return;
        }

        if (templateConfig.getOrgColumnKey() != null || templateConfig.getAccountColumnKey() != null) {

            Iterator<Object[]> iterator = allRowData.iterator();
            //按科目和公司过滤
            int accontColumnIndex = -1;
            int orgColumnIndex = -1;
            if (templateConfig.getAccountColumnKey() != null) {
                // Unboxing the looked-up index throws a NullPointerException if the configured
                // account column key is missing from the column index map.
                accontColumnIndex = columnIndex.get(templateConfig.getAccountColumnKey());
            }
            if (templateConfig.getOrgColumnKey() != null) {
                orgColumnIndex = columnIndex.get(templateConfig.getOrgColumnKey());
            }

            // 遍历和移除不符合条件的元素
            while (iterator.hasNext()) {
                Object[] rowData = iterator.next();
                // Index 3 of each row array is read as the row data type, so every row must be an
                // Object[] of length four or more whose fourth element is a String, or the cast
                // fails.
                String dataType = (String) rowData[3];
                boolean isDetail = EntityRowDataType.isDetailData(dataType);
                // The index test is "> 0", not ">= 0", so a column configured at index 0 is never
                // used for filtering, and -1 means no such column.
                boolean notContainAccount = (accontColumnIndex > 0 && accountSet != null && !accountSet.contains(rowData[accontColumnIndex]));
                boolean notContainEntity = (orgColumnIndex > 0 && entitySet != null && !entitySet.contains(rowData[orgColumnIndex]));
                // Non-detail rows are dropped only when needClearNotDetail is true; detail rows
                // are dropped when their account or organisation value is outside the given set.
                // Set membership uses the raw cell object, so a cell holding a Long 5 matches a
                // Long id 5 but not an Integer 5.
                if ((needClearNotDetail && !isDetail) || (isDetail && (notContainAccount || notContainEntity))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 根据 组织过滤 明细数据
     * 不含组织字段则不处理
     * 默认分录配置的 组织 包括隐藏的组织
     *
     * @param needClearNotDetail 是否清理非明细数据
     */
    public void filterDataByOrg(List<Object[]> allRowData, EntryTemplateConfig templateConfig, Set<Long> entitySet, boolean needClearNotDetail) {
        Long hidEntityId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        if (entitySet == null) {
            return;
        }
        // Same rule as the account and organisation filter: a hidden organisation member outside
        // the set clears all rows.
        if (hidEntityId != null && entitySet != null && !entitySet.contains(hidEntityId)) {
            allRowData.clear();
            return;
        }
        if (templateConfig.getOrgColumnKey() == null) {
            return;
        }
        Iterator<Object[]> iterator = allRowData.iterator();
        //按公司过滤
        int orgColumnIndex = -1;
        if (templateConfig.getOrgColumnKey() != null) {
            orgColumnIndex = columnIndex.get(templateConfig.getOrgColumnKey());
        }

        // 遍历和移除不符合条件的元素
        while (iterator.hasNext()) {
            Object[] rowData = iterator.next();
            String dataType = (String) rowData[3];
            boolean isDetail = EntityRowDataType.isDetailData(dataType);
            // As in filterDataByAccountAndOrg, an organisation column at index 0 is ignored by the
            // "> 0" check.
            boolean notContainEntity = (orgColumnIndex > 0 && entitySet != null && !entitySet.contains(rowData[orgColumnIndex]));
            if ((needClearNotDetail && !isDetail) || (isDetail && notContainEntity)) {
                iterator.remove();
            }
        }

    }


}
