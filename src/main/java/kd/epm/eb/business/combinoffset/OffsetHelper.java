/*
 * Turns offset (elimination) entries into budget data rows, fills in any dimension a row leaves
 * unset, merges rows that share the same member combination, checks member permissions and writes
 * the result to the OLAP store. Rows come from one of two builders, one reading OffsetEntry
 * objects and one reading loaded entity records. Both builders negate each amount.
 * mergeBgdatasAndSaveToOlap chains the list form of accomplishMembers, the merge and the save, and
 * these group rows by dataset ID, so every row must carry one. validateRule separately checks that
 * a rule's sender and receiver accounts have opposite debit/credit directions.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: Offset Rule Helper
 *
 */
public class OffsetHelper {

    /**
     * 获取规则方案下的辅助维包含的维度
     *
     * @param modelId  模型ID，必录
     * @param busModelId 业务模型，必录
     * @return 辅助维度 number 集合，未找到时返回 null
     */
    public static List getAssistDims(Long modelId, Long busModelId) {
        // Either ID missing gives null at once, so callers must handle null as well as a list.
        if(IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(busModelId))
            return null;
        List<QFilter> qFilters = new ArrayList(16);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("busmodel", "=", busModelId));
        // Only the catalog node at level 2 for this model and business model is read; its
        // assistdim field holds the dimension numbers.
        qFilters.add(new QFilter("level", "=", 2));

        //获取辅助维
        DynamicObject offsetRuleCatalog = BusinessDataServiceHelper.loadSingle("eb_offsetrulecatalog", "id,parent,number,longnumber,level,ispreset,assistdim", qFilters.toArray(new QFilter[qFilters.size()]));
        // No catalog, or no assistdim value, returns null; an assistdim that splits into nothing
        // but empty parts returns an empty list instead.
        String assistdim = offsetRuleCatalog == null ? null : offsetRuleCatalog.getString("assistdim");
        if (assistdim != null) {
            List<String> assistdims = new ArrayList<>(16);
            // The value is comma-separated and order is kept: "a,,b,a" gives [a, b], with empty
            // parts and repeats dropped.
            String[] assistdimSplit = assistdim.split(",");
            for (String d : assistdimSplit) {
                if (StringUtils.isNotEmpty(d) && !assistdims.contains(d))
                    assistdims.add(d);
            }
            return assistdims;
        }
        return null;
    }

    /**
     * Descrption:填充未存在值的维度为None<br/>
     *
     */
    public static void accomplishMembers(BgData bgdata, List<Dimension> dimensions) {
        // Edits the row in place; a null row or an empty dimension list leaves it unchanged.
        if(bgdata == null || dimensions == null || dimensions.isEmpty() )  return;
        Map<String, String> memberMap = bgdata.getMemberMap();
        // Only counts are compared: if the row has as many members as there are dimensions it
        // counts as complete and no key-by-key check runs.
        if(dimensions == null || memberMap == null || dimensions.size() == memberMap.size())  return;

        for(Dimension dimension : dimensions) {
            // A missing dimension gets its short number plus "None", so a short number "X" gives
            // the member "XNone".
            if(memberMap.get(dimension.getNumber()) == null)
                bgdata.setMember(dimension.getNumber(), dimension.getShortNumber() + "None");
        }
    }

    /**
     * Descrption:填充未存在值的维度为None<br/>
     *
     */
    public static void accomplishMembers(BgData bgdata, Set<String> dimensions, IModelCacheHelper modelCacheHelper) {
        if(bgdata == null || dimensions == null || dimensions.isEmpty() )  return;
        Map<String, String> memberMap = bgdata.getMemberMap();
        if(dimensions == null || memberMap == null || dimensions.size() == memberMap.size())  return;

        // With no helper passed, one is fetched for the row's model, so a single call still works
        // without a cache.
        if(modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(bgdata.getModelId());

        for(String dimension : dimensions) {
            // Each number in the set must be known to the helper, because its short number is read
            // straight from getDimension.
            if(memberMap.get(dimension) == null)
                bgdata.setMember(dimension, modelCacheHelper.getDimension(dimension).getShortNumber() + "None");
        }
    }

    /**
     * 描述： 用抵销分录明细生成BgData<br>
     */
    public static List<BgData> getBgDataFromOffsetEntries(Collection<OffsetEntry> offsetEntries, IModelCacheHelper modelCacheHelper){
        // Returns an empty list, never null; entries with no details add nothing.
        List<BgData> bgdatas = new ArrayList<>(16);
        if(offsetEntries == null) return bgdatas;
        for (OffsetEntry offsetEntry : offsetEntries) {
            // Null entries and entries without details are skipped before any cache lookup.
            if(offsetEntry == null || offsetEntry.getDetails() == null || offsetEntry.getDetails().isEmpty())
                continue;
            // The helper comes from the first usable entry's model and is then reused for all
            // later entries, so every entry is expected to belong to one model.
            if (modelCacheHelper == null)
                modelCacheHelper = ModelCacheContext.getOrCreate(offsetEntry.getModelid());

            Map<String, String> fieldMap = offsetEntry.getFieldMap();
            // Member numbers are resolved once per entry, outside the detail loop, because every
            // detail shares the entry's version, data type, period, audit trail, currency, change
            // type and organisation.
            String versionNumber = modelCacheHelper.getDimension(SysDimensionEnum.Version.getNumber()).getStructOfMember(offsetEntry.getVersionid()).getNumber();
            String dataTypeNumber = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber()).getStructOfMember(offsetEntry.getDatatypeid()).getNumber();
            String periodNumber = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getStructOfMember(offsetEntry.getPeriodid()).getNumber();
            String auditTrailNumber = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber()).getStructOfMember(offsetEntry.getAudittrailid()).getNumber();
            String currencyNumber = modelCacheHelper.getDimension(SysDimensionEnum.Currency.getNumber()).getStructOfMember(offsetEntry.getCurrencyid()).getNumber();

            // Metric members are optional: an unset ID leaves the number null, and that decides
            // which value rows are produced further down.
            String metricNumber = IDUtils.isNull(offsetEntry.getMetricid()) ? null : modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()).getStructOfMember(offsetEntry.getMetricid()).getNumber();
            String metricQtyNumber = IDUtils.isNull(offsetEntry.getMetricqtyid()) ? null : modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()).getStructOfMember(offsetEntry.getMetricqtyid()).getNumber();

            String changeTypeNumber = modelCacheHelper.getDimension(SysDimensionEnum.ChangeType.getNumber()).getStructOfMember(offsetEntry.getChangetypeid()).getNumber();
            String entityNumber = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber()).getStructOfMember(offsetEntry.getOffsetorgid()).getNumber();

            // The internal company is always set to the fixed member "ICNone" for these rows.
            String internalCompanyNumber = "ICNone";

            String dim1Number = null, dim2Number = null, dim3Number = null, dim4Number = null, dim5Number = null, dim6Number = null;
            // fieldMap links the entry's fields dim1 to dim6 to dimension numbers; a custom
            // dimension is set only when both its member ID and its mapping exist.
            if(fieldMap != null) {
                if(offsetEntry.getSelfdim1id() != null && fieldMap.get("dim1") != null)
                    dim1Number = modelCacheHelper.getDimension(fieldMap.get("dim1")).getStructOfMember(offsetEntry.getSelfdim1id()).getNumber();
                if(offsetEntry.getSelfdim2id() != null && fieldMap.get("dim2") != null)
                    dim2Number = modelCacheHelper.getDimension(fieldMap.get("dim2")).getStructOfMember(offsetEntry.getSelfdim2id()).getNumber();
                if(offsetEntry.getSelfdim3id() != null && fieldMap.get("dim3") != null)
                    dim3Number = modelCacheHelper.getDimension(fieldMap.get("dim3")).getStructOfMember(offsetEntry.getSelfdim3id()).getNumber();
                if(offsetEntry.getSelfdim4id() != null && fieldMap.get("dim4") != null)
                    dim4Number = modelCacheHelper.getDimension(fieldMap.get("dim4")).getStructOfMember(offsetEntry.getSelfdim4id()).getNumber();
                if(offsetEntry.getSelfdim5id() != null && fieldMap.get("dim5") != null)
                    dim5Number = modelCacheHelper.getDimension(fieldMap.get("dim5")).getStructOfMember(offsetEntry.getSelfdim5id()).getNumber();
                if(offsetEntry.getSelfdim6id() != null && fieldMap.get("dim6") != null)
                    dim6Number = modelCacheHelper.getDimension(fieldMap.get("dim6")).getStructOfMember(offsetEntry.getSelfdim6id()).getNumber();
            }

            // One row is built per detail line; each line can yield up to two rows, one for amount
            // and one for quantity.
            for (OffsetEntry.Detail e : offsetEntry.getDetails()) {
                BgData bgData = new BgData(offsetEntry.getModelid());
                bgData.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
                bgData.setMember(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                bgData.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                bgData.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
                bgData.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                bgData.setMember(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);

                if(dim1Number != null)
                    bgData.setMember(fieldMap.get("dim1"), dim1Number);
                if(dim2Number != null)
                    bgData.setMember(fieldMap.get("dim2"), dim2Number);
                if(dim3Number != null)
                    bgData.setMember(fieldMap.get("dim3"), dim3Number);
                if(dim4Number != null)
                    bgData.setMember(fieldMap.get("dim4"), dim4Number);
                if(dim5Number != null)
                    bgData.setMember(fieldMap.get("dim5"), dim5Number);
                if(dim6Number != null)
                    bgData.setMember(fieldMap.get("dim6"), dim6Number);

                bgData.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
                bgData.setMember(SysDimensionEnum.InternalCompany.getNumber(), internalCompanyNumber);

                // The account is looked up by its ID. If it is not found, nothing is added for
                // this detail, because the dataset, and so the dimension list, comes from the
                // account.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, e.getAccountid());
                if(accountMember != null) {
                    bgData.setMember(SysDimensionEnum.Account.getNumber(), accountMember.getNumber());
                    bgData.setDatasetId(accountMember.getDatasetId());
                    // Once the dataset is known, every dimension of it that is still unset is
                    // filled with short number plus "None".
                    OffsetHelper.accomplishMembers(bgData, modelCacheHelper.getDimensionList(accountMember.getDatasetId()).stream().map(dim -> Dimension.loadFormCache(dim)).collect(Collectors.toList()));

                    //金额
                    if(metricNumber != null && metricQtyNumber != null) { //填报 金额、数量 两个度量
                        // When both metrics are set, amount and quantity go into separate rows
                        // that differ only in the metric member; values are negated, so 100 is
                        // stored as -100.
                        bgData.setMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
                        bgData.setValue(e.getAmount() != null ? e.getAmount().negate() : null);
                        // A zero amount adds no row. A null amount does not equal ZERO, so that
                        // row is still added with a null value.
                        if(!BigDecimal.ZERO.equals(e.getAmount()))
                            bgdatas.add(bgData);

                        // The quantity row is a clone taken after the amount row is filled, so it
                        // keeps every member and only the metric and the value change.
                        if(!BigDecimal.ZERO.equals(e.getAmountqty())) {
                            BgData bgDataQty = bgData.clone();
                            bgDataQty.setMember(SysDimensionEnum.Metric.getNumber(), metricQtyNumber);
                            bgDataQty.setValue(e.getAmountqty() != null ? e.getAmountqty().negate() : null);
                            bgdatas.add(bgDataQty);
                        }
                    } else {
                        // Reached only when at most one metric is set, so at most one of the two
                        // branches below adds the row.
                        if(metricNumber != null) {
                            bgData.setMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
                            bgData.setValue(e.getAmount() != null ? e.getAmount().negate() : null);
                            bgdatas.add(bgData);
                        }
                        if(metricQtyNumber != null) {
                            bgData.setMember(SysDimensionEnum.Metric.getNumber(), metricQtyNumber);
                            bgData.setValue(e.getAmountqty() != null ? e.getAmountqty().negate() : null);
                            bgdatas.add(bgData);
                        }
                    }
                }
            }
        }
        return bgdatas;
    }

    /**
     * Builds rows from loaded offset records and their entryentity lines, reading member numbers
     * from the records instead of resolving IDs; returns null for null or empty input.
     * modelCacheHelper must not be null, since it is used with no fallback.
     */
    public static List<BgData> getBgDataFromOffsetEntryObjects(Collection<DynamicObject> offsetEntryObjects, IModelCacheHelper modelCacheHelper){
        if(offsetEntryObjects != null && !offsetEntryObjects.isEmpty()) {
            List<BgData> bgdatas = new ArrayList<>(16);
            // Caches each dataset's dimension numbers so that lines sharing a dataset query the
            // helper only once.
            Map<Long, Set<String>> dataSetDims = new HashMap<>(16);
            for (DynamicObject offset : offsetEntryObjects) {
                Long modelid = offset.getLong("model.id");
                String versionNumber = offset.getString("version.number");
                String dataTypeNumber = offset.getString("datatype.number");
                String periodNumber = offset.getString("period.number");
                String auditTrailNumber = offset.getString("audittrail.number");
                String currencyNumber = offset.getString("currency.number");

                String changeTypeNumber = offset.getString("changetype.number");
                String entityNumber = offset.getString("offsetorg.number");
                String internalCompanyNumber = "ICNone";
                // Every line of the record's entryentity becomes one or two rows that share the
                // header members read above.
                DynamicObjectCollection details = offset.getDynamicObjectCollection("entryentity");

                details.forEach(e -> {
                    BgData bgData = new BgData(modelid);
                    bgData.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
                    bgData.setMember(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    bgData.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    bgData.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
                    bgData.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    bgData.setMember(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);

                    bgData.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
                    bgData.setMember(SysDimensionEnum.InternalCompany.getNumber(), internalCompanyNumber);

                    // The account and its dataset come from each line, so lines of one record can
                    // land in different datasets.
                    bgData.setMember(SysDimensionEnum.Account.getNumber(), e.getString("account.number"));
                    bgData.setDatasetId(e.getLong("account.dataset.id"));

                    // The lookup is keyed by the row's dataset ID, so the dimension list is
                    // fetched once per dataset across all records.
                    Set<String> dimNumbers = dataSetDims.computeIfAbsent(bgData.getDatasetId(), f ->
                            modelCacheHelper.getDimensionList(bgData.getDatasetId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    // A custom dimension is written only when the record has a value for it and
                    // the line's dataset contains that dimension, so a dimension from outside the
                    // dataset is never set on the row.
                    if(offset.getString("selfdim1") != null && dimNumbers.contains(offset.getString("selfdim1.dimension.number")))
                        bgData.setMember(offset.getString("selfdim1.dimension.number"), offset.getString("selfdim1.number"));
                    if(offset.getString("selfdim2") != null && dimNumbers.contains(offset.getString("selfdim2.dimension.number")))
                        bgData.setMember(offset.getString("selfdim2.dimension.number"), offset.getString("selfdim2.number"));
                    if(offset.getString("selfdim3") != null && dimNumbers.contains(offset.getString("selfdim3.dimension.number")))
                        bgData.setMember(offset.getString("selfdim3.dimension.number"), offset.getString("selfdim3.number"));
                    if(offset.getString("selfdim4") != null && dimNumbers.contains(offset.getString("selfdim4.dimension.number")))
                        bgData.setMember(offset.getString("selfdim4.dimension.number"), offset.getString("selfdim4.number"));
                    if(offset.getString("selfdim5") != null && dimNumbers.contains(offset.getString("selfdim5.dimension.number")))
                        bgData.setMember(offset.getString("selfdim5.dimension.number"), offset.getString("selfdim5.number"));
                    if(offset.getString("selfdim6") != null && dimNumbers.contains(offset.getString("selfdim6.dimension.number")))
                        bgData.setMember(offset.getString("selfdim6.dimension.number"), offset.getString("selfdim6.number"));

                    // With both metrics present, a line gets an amount row and a quantity row only
                    // for values that are not null; values are negated.
                    if(StringUtils.isNotEmpty(offset.getString("metric.number")) && StringUtils.isNotEmpty(offset.getString("metricqty.number"))) { //填报 金额、数量 两个度量
                        //金额
                        if(e.getBigDecimal("amount") != null) {
                            bgData.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metric.number"));
                            bgData.setValue(e.getBigDecimal("amount").negate());
                            bgdatas.add(bgData);
                        }

                        //数量
                        if(e.getBigDecimal("amountqty") != null) {
                            // Cloned after the amount fields are set, so the quantity row keeps
                            // the same members apart from the metric.
                            BgData bgDataQty = bgData.clone();
                            bgDataQty.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metricqty.number"));
                            bgDataQty.setValue(e.getBigDecimal("amountqty").negate());
                            bgdatas.add(bgDataQty);
                        }
                    } else {
                        // At most one metric is set here, so at most one row is added per line.
                        if(StringUtils.isNotEmpty(offset.getString("metric.number"))) {
                            bgData.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metric.number"));
                            bgData.setValue(e.getBigDecimal("amount").negate());
                            bgdatas.add(bgData);
                        }
                        if(StringUtils.isNotEmpty(offset.getString("metricqty.number"))) {
                            bgData.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metricqty.number"));
                            bgData.setValue(e.getBigDecimal("amountqty").negate());
                            bgdatas.add(bgData);
                        }
                    }
                });
            }
            return bgdatas;
        }
        return null;
    }

    /**
     * 设置默认值
     *
     */
    public static List<BgData> accomplishMembers(List<BgData> bgdatas, IModelCacheHelper modelCacheHelper){
        // Fills every row's missing dimensions in place and returns the same list; a null or empty
        // list comes back unchanged.
        if (bgdatas == null || bgdatas.isEmpty())
            return bgdatas;

        // The fallback helper is taken from the first row's model, so the rows are expected to
        // share one model.
        if (modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(bgdatas.get(0).getModelId());

        // Every row needs a dataset ID that is not null, because groupingBy rejects a null key.
        Map<Long, List<BgData>> datasetDatas = bgdatas.parallelStream().collect(Collectors.groupingBy(bgData1 -> bgData1.getDatasetId()));

        Long datasetId = null;
        for(Map.Entry<Long, List<BgData>> entry : datasetDatas.entrySet()) {
            datasetId = entry.getKey();
            List<kd.epm.eb.common.cache.impl.Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
            int dimSize = dimensions.size();

            for(BgData bgData : entry.getValue()){
                // Rows that already have at least as many members as their dataset has dimensions
                // are left alone.
                if(bgData.getMemberMap().size() < dimSize) {
                    for (kd.epm.eb.common.cache.impl.Dimension dim : dimensions){
                        // computeIfAbsent keeps members already set and fills only gaps, with the
                        // dimension's none member.
                        bgData.getMemberMap().computeIfAbsent(dim.getNumber(), mem -> dim.getNoneNumber());
                    }
                }
            }
        }
        return bgdatas;
    }


    /**
     * 合并同一个维度分类下、相同成员列表的抵销分录
     *
     */
    public static List<BgData> mergeBgdatas(List<BgData> bgDatas, IModelCacheHelper modelCacheHelper){
        // Fills missing members before grouping, so rows that differ only by unset dimensions end
        // up with the same key.
        if(CollectionUtils.isEmpty(bgDatas))
            return bgDatas;
        if (modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(bgDatas.get(0).getModelId());

        //合并
        List<BgData> mergeBgdatas = new ArrayList<>(16);
        // Rows are edited in place, so the caller's list sees the filled members too.
        accomplishMembers(bgDatas, modelCacheHelper);
        Map<Long, List<BgData>> datasetDatas = bgDatas.parallelStream().collect(Collectors.groupingBy(BgData::getDatasetId));
        for(Map.Entry<Long, List<BgData>> entry : datasetDatas.entrySet()) {
            Long datasetId = entry.getKey();
            List<BgData> dataList = entry.getValue();

            // Dimension order comes from the dataset, so every row in it builds its key over the
            // same sequence of dimensions.
            String[] dimsInOrder = modelCacheHelper.getDimensionNums(datasetId);
            // For example, dataset 5 with dimensions [Account, Entity] and members A1, E1 gives
            // the key "5#A1#E1"; rows with equal keys are merged.
            Map<String, List<BgData>> grouppedDatas = dataList.parallelStream().collect(Collectors.groupingBy(e -> {
                StringBuilder sb = new StringBuilder(String.valueOf(e.getDatasetId()));
                for(String dimNumber : dimsInOrder) {
                    sb.append("#").append(e.getMemberMap().get(dimNumber));
                }
                return sb.toString();
            }));
            // Output order follows the grouping maps, not the input order.
            for(Map.Entry<String, List<BgData>> groupData : grouppedDatas.entrySet()){
                // A merged row is a clone of the group's first row, so the rows passed in are not
                // changed by merging.
                if(groupData.getValue().size() > 1){
                    BgData merged = groupData.getValue().get(0).clone();
                    // Null values are skipped: values 10, null and -3 give 7, and a group of only
                    // null values stays null.
                    BigDecimal sumVal = null;
                    for(BgData bgData : groupData.getValue()) {
                        if(bgData.getValue() != null ) {
                            if(sumVal == null)
                                sumVal = bgData.getValue();
                            else
                                sumVal = sumVal.add(bgData.getValue());
                        }
                    }
                    merged.setValue(sumVal);
                    mergeBgdatas.add(merged);
                } else
                    mergeBgdatas.add(groupData.getValue().get(0));
            }
        }
        return mergeBgdatas;
    }


    /**
     * Descrption:校验权限 <br/>
     * @param bgdatas
     * @param dataPermType
     * @param modelCacheHelper
     * @return : no permission memberMap
     */
    public static Map<String, Set<String>> validatePermission(List<BgData> bgdatas, DimMembPermType dataPermType, IModelCacheHelper modelCacheHelper){
        // Returns dimension number mapped to the member numbers that were used and are in the set
        // returned for that dimension; empty input gives an empty map.
        Map<String, Set<String>> noPermMemberMap = new HashMap<>(16);
        if(bgdatas == null || bgdatas.isEmpty())
            return noPermMemberMap;

        // Model, business model and dimension views all come from the first row, so the rows are
        // expected to share one model and business model.
        Long modelId = bgdatas.get(0).getModelId();
        if (modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCacheHelper.getBusModelByDataSet(bgdatas.get(0).getDatasetId());

        Map<String, Long> dimensionViews = modelCacheHelper.getViewsByBusModel(busModelId);


        // Collects, for each dimension, every member number used by any row, so each distinct
        // member is checked once.
        Map<String, Set<String>> memberMap = new HashMap<>(16);
        for(BgData bgData : bgdatas){
            if(bgData != null)
                mergeMap(bgData.getMemberMap(), memberMap);
        }

        //remove the permission member
        for(Map.Entry<String, Set<String>> entry : memberMap.entrySet()){
            String dimNumber = entry.getKey();
            Set<String> memNumbers = entry.getValue();
            Long viewId = dimensionViews.get(dimNumber);

            // The member set comes from DimMembPermHelper for the dimension's view in this
            // business model, with the last argument false, and is held as the members without
            // permission.
            Set<String> noPermMems = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, busModelId, viewId, dataPermType, false);
            if(noPermMems != null && noPermMems.size() > 0){
                // Keeps only the used members that are also in that set; dimensions where none
                // remain are left out of the result.
                memNumbers.retainAll(noPermMems);
                if(!memNumbers.isEmpty())
                    noPermMemberMap.put(dimNumber, memNumbers);
            }
        }

        return noPermMemberMap;
    }
    /**
     * 将source的成员合并到target中
     */
    public static void mergeMap(Map<String, String> source, Map<String, Set<String>> target){
        // Merges one row's members into the per-dimension sets; a null map on either side does
        // nothing.
        if(target == null || source == null)
            return;
        // For example, {Account:A1, Entity:E1} merged into {Account:{A2}} gives {Account:{A2, A1},
        // Entity:{E1}}.
        for(Map.Entry<String, String> entry : source.entrySet()){
            Set<String> values = target.get(entry.getKey());
            if(values == null) {
                values = new HashSet<>(16);
                target.put(entry.getKey(), values);
            }
            values.add(entry.getValue());
        }
    }


    /**
     * 将抵销分录保存到Olap<br>
     */
    public static void saveBgdataToOlap(List<BgData> bgdatas, IModelCacheHelper modelCacheHelper, String numberStr){
        if (bgdatas == null ||bgdatas.size() <= 0)
            return;

        //数据集合
        Map<Long, List<BgData>> datasetDatas = bgdatas.parallelStream().collect(Collectors.groupingBy(bgData1 -> bgData1.getDatasetId()));
        // Cells are gathered per dataset first and then saved in one request per dataset.
        Map<Long, List<IKDCell>> datasetCells = new HashMap<>(16);
        Map<Long, String[]> datasetDimensions = new HashMap<>(16);
        Long modelId = bgdatas.get(0).getModelId();
        Long datasetId = null;

        if (modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);


        for(Map.Entry<Long, List<BgData>> entry : datasetDatas.entrySet()) {
            // Rows grouped under a null dataset are skipped, since no dimension list can be found
            // for them.
            if((datasetId = entry.getKey()) == null)
                continue;
            // The dataset's dimension numbers are cached here, so each dataset queries the helper
            // once.
            String[] dimensions = datasetDimensions.get(datasetId);
            if(dimensions == null) {
                dimensions = modelCacheHelper.getDimensionNums(datasetId);
                datasetDimensions.put(datasetId, dimensions);
            }
            List<IKDCell> cells = datasetCells.computeIfAbsent(datasetId, v -> new ArrayList<>(16));
            if (entry.getValue() == null)
                continue;
            for (BgData bgData : entry.getValue()) {
                if (bgData != null) {
                    // Each cell is built with the dataset's dimension order and the row's value;
                    // null rows are skipped.
                    cells.add(KDCell.of(bgData, bgData.getValue(), dimensions));
                }
            }
        }

        //保存数据
        if (!datasetCells.isEmpty()) {
            // A copy of the helper for use inside the lambda below, since a variable captured
            // there must not be reassigned.
            IModelCacheHelper modelCache = modelCacheHelper;
            // Trace and save context are set once before the loop and set again before each
            // dataset's save.
            OlapTraceServiceHelper.setTraceOpInfo(numberStr);
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.OffsetExecute));
            for (Map.Entry<Long, List<IKDCell>> entry : datasetCells.entrySet()) {
                datasetId = entry.getKey();
                List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

                List<BGCell> bgCellList = entry.getValue().stream().map(kdCell -> AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensionList)).collect(Collectors.toList());
                OlapTraceServiceHelper.setTraceOpInfo(numberStr);
                // The trace number and the offset-execute audit event are set again right before
                // each save.
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.OffsetExecute));
                // Writes one save request per dataset; cells are first converted to BGCell with
                // the dataset's dimension list.
                OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, bgCellList));
            }
        }
    }

    /**
     * Merges the rows, filling missing members along the way, then saves them; a null helper is
     * looked up separately inside each of the two steps.
     */
    public static void mergeBgdatasAndSaveToOlap(List<BgData> bgdatas, IModelCacheHelper modelCacheHelper, String numberStr){
        //合并并保存
        saveBgdataToOlap(mergeBgdatas(bgdatas, modelCacheHelper), modelCacheHelper, numberStr);
    }

    //debug测试日志
    public static List<String> getInfo(List<BgData> bgdatas) {
        // Gives one string per row, its member map followed directly by its plain value, or
        // "null"; returns null for empty input.
        if(bgdatas != null && bgdatas.size() > 0) {
            return  bgdatas.parallelStream().map( d -> d == null ? "null" : (d.getMemberMap() + (d.getValue() == null ? "null" : d.getValue().toPlainString()))).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 校验借贷方向
     */
    public static boolean validateRule(OffsetRule offsetRule) {
        // A null rule passes; a rule missing either account list fails.
        if(offsetRule != null) {
            List<AccountMember> senderAccounts = offsetRule.getSenderAccounts();
            List<AccountMember> recvAccounts = offsetRule.getRecvAccounts();
            if(senderAccounts == null || recvAccounts == null)
                return false;

            // Opposite sides need directions that add up to debit plus credit; a debit sender with
            // a credit receiver gives exactly this sum.
            int sumDC = AccountDirectionEnum.DEBIT.getIndex() + AccountDirectionEnum.CREDIT.getIndex();

            // Use-larger and use-smaller need exactly one account that is not null on each side.
            if (VarhandleEnum.USEBIG == offsetRule.getVarhandle() || VarhandleEnum.USESMALL == offsetRule.getVarhandle()) {
                //使用大值，使用小值，分别要求正负方科目数量 1:1，且借贷方向和值
                if (senderAccounts.size() != 1 || recvAccounts.size() != 1 || senderAccounts.get(0) == null || recvAccounts.get(0) == null)
                    return false;
                // Two accounts with the same direction give twice one index, so they fail unless
                // the debit and credit indexes are equal.
                if (senderAccounts.get(0).getDirection() + recvAccounts.get(0).getDirection() !=  sumDC)
                    return false;
            } else if (VarhandleEnum.SPECIFYACCOUNT == offsetRule.getVarhandle()) {
                //指定科目产生调整分录，要求正负方科目方向唯一，且借贷方向和为借贷方值的和
                int senderVarHandle = -1;
                // Specify-account allows several accounts, but each side must have only one
                // distinct direction; an empty side has no direction and fails.
                List<Integer> senderDirection = senderAccounts.stream().map(AccountMember::getDirection).distinct().collect(Collectors.toList());
                List<Integer> recvDirection = recvAccounts.stream().map(AccountMember::getDirection).distinct().collect(Collectors.toList());
                if (senderDirection.size() != 1 || recvDirection.size() != 1)
                    return false;

                // The two sides' directions must add up to debit plus credit; any other varhandle
                // value throws a KDBizException naming the value and the rule number.
                if(senderDirection.get(0) + recvDirection.get(0) != sumDC)
                    return false;
            } else
                throw new KDBizException("Invalid Varhandle " + offsetRule.getVarhandle() + " in OffsetRule " + offsetRule.getNumber());
        }
        return true;
    }
}
