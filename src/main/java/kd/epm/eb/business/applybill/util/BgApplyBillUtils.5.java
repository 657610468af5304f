package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class BgApplyBillUtils {
    private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);


    /**
     * 过滤子单主单的数据
     *
     * @param allRowData
     * @param templateConfig
     * @param showinfo
     */
    public void filterDataBySubBill(List<Object[]> allRowData, EntryTemplateConfig templateConfig, CentralAppShowInfo showinfo, boolean needClearNotDetail, IModelCacheHelper modelCacheHelper) {
        // The main bill sees all rows; only sub bills are narrowed.
        boolean mainBill = showinfo.isMainBill();
        if (mainBill) {
            return;
        }

        //查找模板
        List<ApproveBillConfig> configs = showinfo.getApproveBillConfigs().stream().filter(s -> s.getTemplateId().equals(templateConfig.getTemplateID())).collect(Collectors.toList());

        //过滤数据
        List<Map<String, Set<Long>>> filterdatas = new ArrayList<>(16);
        for (ApproveBillConfig config : configs) {
            List<Map<String, Set<Long>>> matchMemberIds = config.getMatchMemberIds();
            filterdatas.addAll(matchMemberIds);
        }
        // A sub bill whose templates carry no match conditions sees no rows at all, so the list is
        // emptied rather than left unfiltered.
        if (filterdatas.isEmpty()) {
            allRowData.clear();
            return;
        }

        //详细数据的那一些属性
        List<BaseColumn> main_collect = templateConfig.getEntryColumns().stream()
                .filter(ee -> ee.getType() == ColumnEnum.Dimension || ee.getType() == ColumnEnum.RowDimension).collect(Collectors.toList());

        // This maps a dimension number to an entry column key, so each filter key can be turned
        // into a column index for the row.
        Map<String, String> dimkeyMapfieldKey = new HashMap<>(16);
        for (BaseColumn baseColumn : main_collect) {
            if (baseColumn instanceof DimensionColumn) {
                DimensionColumn ncolumn = (DimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
                continue;
            }
            if (baseColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn ncolumn = (RelationDimensionColumn) baseColumn;
                // Relation columns carry a dimension id rather than a number, so the number is
                // looked up in the model cache.
                String dimNumber = modelCacheHelper.getDimension(ncolumn.getDimensionId()).getNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
                continue;
            }

            if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn ncolumn = (RowDimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
            }
        }
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // Rows are removed in place through the iterator, so the caller's list shrinks; a row is
        // kept as soon as any one filter map matches it fully.
        Iterator<Object[]> iterator = allRowData.iterator();
        while (iterator.hasNext()) {
            Object[] rowData = iterator.next();

            //数据类型
            String dataType = (String) rowData[3];
            //删除数据
            boolean isdelete = true;

            // Each filter map is an AND of dimension conditions, and the list of maps is an OR:
            // the row survives if every entry of at least one map holds.
            for (Map<String, Set<Long>> filterdata : filterdatas) {
                List<Boolean> iscontain = new ArrayList<>(16);
                for (Entry<String, Set<Long>> map : filterdata.entrySet()) {
                    String key = map.getKey();
                    Set<Long> value = map.getValue();
                    Long hidEntityId = templateConfig.getHiddenDimMemMap().get(key);
                    //如果值为空，不过滤主档
                    if (value == null || value.isEmpty()) {
                        iscontain.add(Boolean.TRUE);
                        continue;
                    }

                    //存在在隐藏属性时有值
                    if (hidEntityId != null) {
                        iscontain.add(Boolean.TRUE);
                        continue;
                    }

                    String nkey = dimkeyMapfieldKey.get(key);

                    // A dimension with no matching entry column is also treated as matched rather
                    // than rejecting the row.
                    if (nkey == null) {
                        iscontain.add(Boolean.TRUE);
                        continue;
                    }
                    Integer index = columnIndex.get(nkey);
                    // Row values are compared as stored objects, so the column must hold a Long
                    // for contains to succeed.
                    iscontain.add(value.contains(rowData[index]));
                }

                //所有的都满足条件
                if (iscontain.stream().allMatch(s -> s)) {
                    isdelete = false;
                    break;
                }
            }
            if (isdelete) {
                iterator.remove();
            }
        }
    }

    /**
     * 以实体为索引，选择合并提交时的实体数据
     *
     * @return
     */
    public Map<Long, Map<String, Set<Long>>> selectEntityDataForCollectBillSubmit(Map<String, List<Object[]>> detailData, Map<String, EntryTemplateConfig> allTemplateConfig) {
        Map<Long, Map<String, Set<Long>>> collectBillOrgIds = new HashMap<>(16);
        for (Entry<String, EntryTemplateConfig> tempConfigEntry : allTemplateConfig.entrySet()) {
            String entityKey = tempConfigEntry.getKey();
            EntryTemplateConfig tempConfig = tempConfigEntry.getValue();
            if (isBizEntry(entityKey)) {
                continue;
            }
            Long entityIdOnHideDim = tempConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
            // 申请单编号-主体id
            Map<String, Set<Long>> allOrgIds = new HashMap<>(16);
            Set<Long> newRowOrgIds = new HashSet<>();
            String orgColumnKey = tempConfig.getOrgColumnKey();
            // -1 marks a template without an org column; detail rows then get a null org id unless
            // a hidden entity member is set.
            int orgColumnIndex = tempConfig.getColumnIndex().getOrDefault(orgColumnKey, -1);
            List<Object[]> allRowData = detailData.get(entityKey);
            if (allRowData != null) {
                allRowData.forEach(rowData -> {
                    String billType = (String) rowData[1];
                    String dataType = (String) rowData[3];
                    if (EntityRowDataType.isDetailData(dataType)) {
                        Long orgId = null;
                        // A hidden entity member fixes the org for every row and takes precedence
                        // over the row's own column.
                        if (entityIdOnHideDim == null) {
                            if (orgColumnIndex != -1) {
                                orgId = (Long) rowData[orgColumnIndex];
                            }
                        } else {
                            orgId = entityIdOnHideDim;
                        }
                        String billNumber = (String) rowData[2];
                        // A blank bill type is grouped with apply bills by bill number; other
                        // types are pooled under the key "0".
                        boolean isApplyBill = StringUtils.isEmpty(billType) || ApplyBillType.isApplyBill(billType);
                        if (isApplyBill) {
                            Set<Long> orgIds = allOrgIds.computeIfAbsent(billNumber, b -> new HashSet<>(16));
                            orgIds.add(orgId);
                        } else {
                            newRowOrgIds.add(orgId);
                        }
                    }
                });
            }
            // The "0" key is added only when such rows exist, so an absent key means none were
            // found.
            if (newRowOrgIds.size() > 0) {
                allOrgIds.put("0", newRowOrgIds);
            }
            // 单据需要申请的主体
            collectBillOrgIds.put(tempConfig.getTemplateID(), allOrgIds);
        }
        return collectBillOrgIds;

    }

    public Map<String, Long> selectDVYOnBillObj(DynamicObject billObj) {
        Map<String, Long> dataMap = new HashMap<>();
        DynamicObject year = billObj.getDynamicObject("year");
        DynamicObject version = billObj.getDynamicObject("version");
        DynamicObject datatype = billObj.getDynamicObject("datatype");
        // Each of year, version and datatype must be set on the bill, or the id lookup fails.
        dataMap.put(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
        dataMap.put(SysDimensionEnum.Year.getNumber(), year.getLong("id"));
        dataMap.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        return dataMap;
    }

    /**
     * 是否业务数据分录，即非主体区的分录
     *
     * @param entryKey
     * @return
     */
    public boolean isBizEntry(String entryKey) {
        // Entry keys with this prefix hold business data outside the entity area and are handled
        // separately from entity entries.
        return entryKey.startsWith("bizentryentity");
    }

    /**
     * 获取模板上数据不包含的下级成员
     *
     * @param containMembIds
     * @return
     */
    public kd.epm.eb.common.Pair<Boolean, Set<Long>> getControlMembIds(Member member, Set<Long> containMembIds) {
        Set<Long> membIds = new HashSet<>(16);
        Count membCount = new Count(0);
        checkAndSelectDisableNode(member, containMembIds, membIds, membCount);
        // When more than half of the visited nodes are disabled, the enabled ones are returned
        // instead with TRUE, so the caller gets the smaller set. For example, with 10 nodes and 7
        // disabled, the 3 others come back flagged TRUE; with 4 disabled, those 4 come back
        // flagged FALSE.
        if (member != null && membIds.size() > membCount.getCount() / 2) {
            // The count includes the root node, so this capacity is the number of nodes expected
            // to remain.
            Set<Long> resultMembIds = new HashSet<>(membCount.getCount() - membIds.size());
            member.iterate(child -> {
                if (!membIds.contains(child.getId())) {
                    resultMembIds.add(child.getId());
                }
            });
            return new kd.epm.eb.common.Pair<>(Boolean.TRUE, resultMembIds);
        }
        return new kd.epm.eb.common.Pair<>(Boolean.FALSE, membIds);
    }

    /**
     * 递归找出禁用的节点
     *
     * @param member
     * @return
     */
    private boolean checkAndSelectDisableNode(Member member, Set<Long> containMembIds, Set<Long> disableMembIds, Count membCount) {
        if (member != null) {
            boolean hasChildDisable = false;
            if (!member.isLeaf()) {
                for (Member child : member.getChildren()) {
                    // The recursion runs for every child even after one is found disabled, so all
                    // disabled descendants are collected and every node is counted.
                    if (checkAndSelectDisableNode(child, containMembIds, disableMembIds, membCount) && !hasChildDisable) {
                        hasChildDisable = true;
                    }
                }
            }
            // Every visited node is counted, disabled or not, and the ratio test in
            // getControlMembIds depends on this total.
            membCount.add(1);

            // A node is disabled when it is a leaf absent from containMembIds, or when any of its
            // children is disabled, so disablement propagates up to every ancestor.
            if (hasChildDisable || (member.isLeaf() && !containMembIds.contains(member.getId()))) {
                disableMembIds.add(member.getId());
                return true;
            }
        }
        return false;
    }

    public Map<String, Long> getDimMembList(List<String> dimKeysList, Map<String, String> columnMapDimNum, Object[] rowVals, Map<String, Integer> columnIndexKey) {
        Map<String, Long> dimMembs = new HashMap<>(dimKeysList.size());
        for (String dimColumnKey : dimKeysList) {
            String dimNum = columnMapDimNum.get(dimColumnKey);
            // A key missing from columnIndexKey fails on unboxing, and a non-Long value fails on
            // the cast; every key in dimKeysList needs both mappings.
            dimMembs.put(dimNum, (Long) rowVals[columnIndexKey.get(dimColumnKey)]);
        }
        return dimMembs;
    }

    public Integer formatInt(String dataStr) {
        // An empty or null string becomes 0; any other non-integer text throws
        // NumberFormatException.
        return StringUtils.isEmpty(dataStr) ? 0 : Integer.parseInt(dataStr);
    }

    public BigDecimal formatBigDecimal(String dataStr) {
        // An empty or null string becomes ZERO; malformed text throws NumberFormatException.
        return StringUtils.isEmpty(dataStr) ? BigDecimal.ZERO : new BigDecimal(dataStr);
    }

    public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber, Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData) {
        return getCollectData(showInfo.getCentralAppChain(), showInfo.getReportBillNos(), showInfo.getRefedBillNos(), billNumber, showInfo.getEntitySet(), showInfo.getAccountSet(), entryTemplateConfig, needBizEnitiyData, false);
    }

    public Map<String, List<Object[]>> getAuditBillDataNew(CentralAppShowInfo showInfo, String billNumber, Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
        return getCollectDataNew(showInfo, billNumber, entryTemplateConfig, needBizEnitiyData, needClearNotDetail);
    }

    /**
     * 获取审批流共享数据
     *
     * @param chain
     * @param applyBillNumbers
     * @param currentBillNumber
     * @return
     */
    public Map<String, List<Object[]>> getCollectData(CentralAppChain chain, Set<String> applyBillNumbers, Set<String> refedBillNumbers, String currentBillNumber, Set<Long> orgIds, Set<Long> accountIds, Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
        Map<String, List<Object[]>> rowDatas = new HashMap<>(16);
        // 获取该流程审批下已提交的单据
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
        // 加入上报的单据
        centralAppChainsBillSet.addAll(applyBillNumbers);
        // 将当前提交的单据编号添加到集合中
        if (StringUtils.isNotEmpty(currentBillNumber)) {
            centralAppChainsBillSet.add(currentBillNumber);
        }
        // 单据引用的历史版本
        centralAppChainsBillSet.addAll(refedBillNumbers);
        log.info("getCollectData ---- centralAppChainsBillSet: " + centralAppChainsBillSet + " applyBillNumbers: " + applyBillNumbers + " currentBillNumber:" + currentBillNumber + " refedBillNumbers: " + refedBillNumbers);
        // 业务分录数据取第一个申请单的
        Long applyBillId = 0L;
        // Empty bill numbers are removed after all sources are merged, so none of the three inputs
        // can add an empty number to the query.
        centralAppChainsBillSet.remove(""); // 去除空元素
        // Business entry rows are read from only the first reported apply bill; with no reported
        // bills the id stays 0.
        if (applyBillNumbers.size() > 0) {
            String applyBillNumber = applyBillNumbers.iterator().next();
            applyBillId = (Long) CommonServiceHelper.getValueFromDB("eb_bgapplybill", "id", "billnumber", new Object[]{applyBillNumber});
        }
        // Entries are processed independently; business entries are skipped entirely when not
        // requested, so their keys are missing from the result map.
        for (Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityname = entry.getKey();

            List<BaseColumn> main_collect = entry.getValue().selectEntryColumnsNoDimText();
            // 去除不需要持久化的字段
            main_collect.removeIf(BaseColumn::isIgnoreDB);
            String table = entry.getValue().getEntryTable();
            Long templateId = entry.getValue().getTemplateID();
            List<Object[]> collectBillData;
            if (isBizEntry(entityname)) {
                if (!needBizEnitiyData) {// 不需要业务分录数据时跳过
                    continue;
                }
                collectBillData = ApplyTemplateUtils.getEntityData(table, applyBillId, main_collect);
            } else {
                collectBillData = ApplyTemplateUtils.getBatchBillData(table, centralAppChainsBillSet, main_collect);
                // 过滤无权限的数据
                filterDataByAccountAndOrg(collectBillData, entry.getValue(), orgIds, accountIds, needClearNotDetail);
                // 存在维度一致的情况，但是金额等数据不一样的情况下
                mergeSameDimGroupRecord(collectBillData, entry.getValue());
            }
            rowDatas.put(entityname, collectBillData);
        }
        return rowDatas;
    }

    /**
     * 获取审批流共享数据
     *
     * @param showInfo
     * @param currentBillNumber
     * @param entryTemplateConfig
     * @param needBizEnitiyData
     * @param needClearNotDetail
     * @return
     */
    public Map<String, List<Object[]>> getCollectDataNew(CentralAppShowInfo showInfo, String currentBillNumber,
                                                         Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
        CentralAppChain chain = showInfo.getCentralAppChain();
        Set<String> applyBillNumbers = showInfo.getReportBillNos();
        Set<String> refedBillNumbers = showInfo.getRefedBillNos();

        Map<String, List<Object[]>> rowDatas = new HashMap<>(16);
        // 获取该流程审批下已提交的单据
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
        // 加入上报的单据
        centralAppChainsBillSet.addAll(applyBillNumbers);
        // 将当前提交的单据编号添加到集合中
        if (StringUtils.isNotEmpty(currentBillNumber)) {
            centralAppChainsBillSet.add(currentBillNumber);
        }
        // 单据引用的历史版本
        centralAppChainsBillSet.addAll(refedBillNumbers);
        log.info("getCollectData ---- centralAppChainsBillSet: " + centralAppChainsBillSet + " applyBillNumbers: " + applyBillNumbers + " currentBillNumber:" + currentBillNumber + " refedBillNumbers: " + refedBillNumbers);
        // 业务分录数据取第一个申请单的
        Long applyBillId = 0L;
        centralAppChainsBillSet.remove(""); // 去除空元素
        if (applyBillNumbers.size() > 0) {
            String applyBillNumber = applyBillNumbers.iterator().next();
            applyBillId = (Long) CommonServiceHelper.getValueFromDB("eb_bgapplybill", "id", "billnumber", new Object[]{applyBillNumber});
        }

        // 获取模型缓存
        Long modelId = 0L;
        // All templates in the map are taken to share one model, so the first template's model id
        // selects the cache; an empty map leaves the id at 0.
        Optional<EntryTemplateConfig> first = entryTemplateConfig.values().stream().findFirst();
        if (first.isPresent()){
            modelId = first.get().getModelId();
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityname = entry.getKey();

            List<BaseColumn> main_collect = entry.getValue().selectEntryColumnsNoDimText();
            // 去除不需要持久化的字段
            main_collect.removeIf(BaseColumn::isIgnoreDB);
            String table = entry.getValue().getEntryTable();
            Long templateId = entry.getValue().getTemplateID();
            List<Object[]> collectBillData;
            if (isBizEntry(entityname)) {
                if (!needBizEnitiyData) {// 不需要业务分录数据时跳过
                    continue;
                }
                collectBillData = ApplyTemplateUtils.getEntityData(table, applyBillId, main_collect);
            } else {
                collectBillData = ApplyTemplateUtils.getBatchBillData(table, centralAppChainsBillSet, main_collect);
                log.info("BgApplyBillUtils.getCollectDataNew--权限过滤前数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());

                // 过滤无权限的数据
                IsCheckItem(entry, modelCacheHelper, collectBillData);
                log.info("BgApplyBillUtils.IsCheckItem--权限过滤后数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());
                filterDataByOrg(collectBillData, entry.getValue(), showInfo.getEntitySet(), needClearNotDetail);
                log.info("BgApplyBillUtils.filterDataByOrg--权限过滤后数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());
                //过滤数据
                filterDataBySubBill(collectBillData, entry.getValue(), showInfo, needClearNotDetail, modelCacheHelper);
                // 存在维度一致的情况，但是金额等数据不一样的情况下
                mergeSameDimGroupRecord(collectBillData, entry.getValue());
                log.info("BgApplyBillUtils.getCollectDataNew--权限过滤后数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());
            }
            rowDatas.put(entityname, collectBillData);
        }
        return rowDatas;
    }

    /**
     * The keys of memberMap are taken as positions in collectBillData, so removal must happen in
     * one pass with a running counter and only after all permission checks.
     */
    private void IsCheckItem(Entry<String, EntryTemplateConfig> entry, IModelCacheHelper modelCacheHelper, List<Object[]> collectBillData) {
        // 获取维度成员
        HashMap<Integer, List<Map<String, Long>>> memberMap = getSelectedMemberNew(entry, modelCacheHelper, collectBillData);
        HashSet<Integer> indexs =new HashSet<>(16);
        for (Entry<Integer, List<Map<String, Long>>> memberMapEntry : memberMap.entrySet()) {
            Integer index = memberMapEntry.getKey();
            List<Map<String, Long>> list = memberMapEntry.getValue();

            // A false result marks the row position for removal; the dataset id comes from the
            // template of this entry.
            Boolean hasPermission = filterPermRead(list, entry.getValue().getDatasetId(), modelCacheHelper);
            if(!hasPermission){
                indexs.add(index);
            }
        }

        if(!indexs.isEmpty()){
            Iterator<Object[]> iterator = collectBillData.iterator();
            // The counter advances for every row, removed or not, so it keeps pointing at the
            // original positions.
            int currentIndex = 0;
            while (iterator.hasNext()) {
                Object[] next = iterator.next();
                if(indexs.contains(currentIndex)){
                    iterator.remove();
                }
                currentIndex++;
            }
        }
    }

}
