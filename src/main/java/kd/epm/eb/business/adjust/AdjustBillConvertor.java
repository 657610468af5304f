/*
 * Converts an adjustment bill into an AdjustBill bean holding the head values and a list of
 * AdjustBillDetail rows, taking the bill either from a form's IDataModel or from a loaded
 * DynamicObject. Each of the three public entry points creates the bean, fills the head, and then
 * fills the entries. Each head and entry method branches on AdjustHelper.isEb(modelId). The eb
 * branch uses a year, plain periods and the model's custom dimensions. The other branch uses a
 * business model, budget periods, metrics, and custom dimensions narrowed per row to the dataset
 * of the row's account member in the model cache. All methods are static and share no state; they
 * pass data only through the AdjustBill they fill.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * 实现数据模型到Bean对象的转换
 *
 */
public class AdjustBillConvertor {

    /**
     * 指定页码转换
     *
     * @param dataModel    数据模型
     * @param completedRows     更新数据的行号
     * @param periodColumns 更新数据的列号
     * @return 统一Bean对象
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> completedRows, Set<Integer> periodColumns) {
        // Builds a bill from the wide grid entry, where every listed row can expand into one
        // detail per filled period column; the four-argument setBillEntryValue does the expansion.
        AdjustBill adjustBill = new AdjustBill();
        // The head must be filled before the entries, because setBillEntryValue reads the model
        // id, the business model id and the bill type back from the bean; in the other order
        // getModel() would still be unset when the entry step dereferences it.
        setBillHeadValue(adjustBill, dataModel);
        setBillEntryValue(adjustBill, dataModel, completedRows, periodColumns);
        return adjustBill;
    }

    /**
     * 全页码转换
     *
     * @param dataModel 数据模型
     * @param completedRows  更新数据的行号
     * @return 统一Bean对象
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> completedRows) {
        // Builds a bill from the rows of the adjdetailentity entry, one detail per listed row
        // index. An empty row set gives a bill with only its head, because the entry step returns
        // before calling setDetailList.
        AdjustBill adjustBill = new AdjustBill();
        setBillHeadValue(adjustBill, dataModel);
        setBillEntryValue(adjustBill, dataModel, completedRows);
        return adjustBill;
    }

    /**
     * 动态对象转换
     *
     * @param dynamicObject 动态对象
     * @return 统一Bean对象
     */
    public static AdjustBill dynamic2AdjustBill(DynamicObject dynamicObject, boolean isAudit) {
        // isAudit decides where each detail's row number comes from: the row's position in the
        // stored collection when true, or the prefix of the row's ordersign text when false.
        AdjustBill adjustBill = new AdjustBill();
        setBillHeadValue(adjustBill, dynamicObject);
        setBillEntryValue(adjustBill, dynamicObject, isAudit);
        return adjustBill;
    }

    /**
     * 获取单据头信息
     *
     * @param adjustBill    调整单
     * @param dynamicObject 动态对象
     */
    private static void setBillHeadValue(AdjustBill adjustBill, DynamicObject dynamicObject) {
        // Maps each head reference to a BasicData holding its id and number. The model reference
        // is read without a null check, so it must be present. The year or bizmodel, data type,
        // change type, version and currency are each set only when the reference is present;
        // otherwise that field of the bean is not touched.
        adjustBill.setBillId(dynamicObject.getLong("id"));
        adjustBill.setBillNumber(dynamicObject.getString("billno"));
        adjustBill.setBillType(dynamicObject.getString("billtype"));
        DynamicObject modelObj = dynamicObject.getDynamicObject("model");
        Long modelId = modelObj.getLong("id");
        BasicData model = new BasicData();
        model.setId(modelId);
        model.setNumber(modelObj.getString("number"));
        adjustBill.setModel(model);
        // Eb models take a year from the head. Other models take a business model instead, and the
        // entry step later needs that business model's id to look up its custom dimensions.
        if (AdjustHelper.isEb(modelId)) {
            DynamicObject yearObj = dynamicObject.getDynamicObject("year");
            if (yearObj != null) {
                BasicData year = new BasicData();
                year.setId(yearObj.getLong("id"));
                year.setNumber(yearObj.getString("number"));
                adjustBill.setYear(year);
            }
        } else {
            DynamicObject bizModelObj = dynamicObject.getDynamicObject("bizmodel");
            if (bizModelObj != null) {
                BasicData bizModel = new BasicData();
                bizModel.setId(bizModelObj.getLong("id"));
                bizModel.setNumber(bizModelObj.getString("number"));
                adjustBill.setBizModel(bizModel);
            }
        }
        DynamicObject dataTypeObj = dynamicObject.getDynamicObject("datatype");
        if (dataTypeObj != null) {
            BasicData dataType = new BasicData();
            dataType.setId(dataTypeObj.getLong("id"));
            dataType.setNumber(dataTypeObj.getString("number"));
            adjustBill.setDataType(dataType);
        }
        DynamicObject changeTypeObj = dynamicObject.getDynamicObject("changetype");
        if (changeTypeObj != null) {
            BasicData changeType = new BasicData();
            changeType.setId(changeTypeObj.getLong("id"));
            changeType.setNumber(changeTypeObj.getString("number"));
            adjustBill.setChangeType(changeType);
        }
        DynamicObject versionObj = dynamicObject.getDynamicObject("version");
        if (versionObj != null) {
            BasicData version = new BasicData();
            version.setId(versionObj.getLong("id"));
            version.setNumber(versionObj.getString("number"));
            adjustBill.setVersion(version);
        }
        DynamicObject currencyObj = dynamicObject.getDynamicObject("currency");
        if (currencyObj != null) {
            BasicData currency = new BasicData();
            currency.setId(currencyObj.getLong("id"));
            currency.setNumber(currencyObj.getString("number"));
            adjustBill.setCurrency(currency);
        }
    }

    /**
     * 获取单据体信息
     *
     * @param adjustBill    调整单
     * @param dynamicObject 动态对象
     */
    private static void setBillEntryValue(AdjustBill adjustBill, DynamicObject dynamicObject, boolean isAudit) {
        // A stored bill with no entry rows returns here without calling setDetailList, so the
        // result carries head values only.
        DynamicObjectCollection entityRows = dynamicObject.getDynamicObjectCollection("adjdetailentity");
        if (CollectionUtils.isEmpty(entityRows)) {
            return;
        }

        // The list is sized for every row. In the non-eb branch, rows whose account is not found
        // in the model cache are skipped, so the list can end up shorter than the collection.
        Long modelId = adjustBill.getModel().getId();
        List<AdjustBillDetail> detailList = new ArrayList<>(entityRows.size());
        if (AdjustHelper.isEb(modelId)) {
            // The model-wide custom dimensions are fetched once and applied to every row. Each map
            // key also serves as the name of the row field that holds that dimension's member.
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
            for (int i = 0; i < entityRows.size(); i++) {
                DynamicObject rowObj = entityRows.get(i);
                AdjustBillDetail adjustBillDetail = new AdjustBillDetail();
                // During audit the row is the zero-based position in the collection; for example,
                // the third stored row gets row 2.
                if (isAudit)
                    adjustBillDetail.setRow(i);
                else {
                    // Otherwise the row is the text before the first colon of ordersign, so "5:x"
                    // gives row 5. Without a colon the row is left unset, and a prefix that is not
                    // a number makes Integer.parseInt throw NumberFormatException.
                    String orderSign = rowObj.getString("ordersign");
                    if (orderSign.indexOf(":") != -1) {
                        String rowIndex = orderSign.substring(0, orderSign.indexOf(":"));
                        int row = Integer.parseInt(rowIndex);
                        adjustBillDetail.setRow(row);
                    }

                }
                // Period, entity and account are dereferenced without null checks, so every stored
                // row must carry all three.
                DynamicObject periodObj = rowObj.getDynamicObject("period");
                BasicData period = new BasicData();
                period.setId(periodObj.getLong("id"));
                period.setNumber(periodObj.getString("number"));
                adjustBillDetail.setPeriod(period);
                DynamicObject entityObj = rowObj.getDynamicObject("entity");
                BasicData entity = new BasicData();
                entity.setId(entityObj.getLong("id"));
                entity.setNumber(entityObj.getString("number"));
                adjustBillDetail.setEntity(entity);
                DynamicObject accountObj = rowObj.getDynamicObject("account");
                Long accountId = accountObj.getLong("id");
                BasicData account = new BasicData();
                account.setId(accountId);
                account.setNumber(accountObj.getString("number"));
                adjustBillDetail.setAccount(account);
                List<CustomDim> customDimList = new ArrayList<>(customDimMap.size());
                for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    // A dimension left blank on the row gets the dimension's none member number.
                    // As a result every detail lists every model custom dimension, in the map's
                    // iteration order.
                    DynamicObject customDimObj = rowObj.getDynamicObject(dimKey);
                    CustomDim customDim = new CustomDim();
                    customDim.setDimNumber(dimension.getNumber());
                    if (customDimObj != null) {
                        customDim.setMemberNumber(customDimObj.getString("number"));
                    } else {
                        customDim.setMemberNumber(dimension.getNoneNumber());
                    }
                    customDimList.add(customDim);
                }
                adjustBillDetail.setCustomDimList(customDimList);
                // The adjustment, submitted and final amounts are copied from the row as
                // BigDecimal values; this path is the only one of the entry methods that also
                // reads submitvalue.
                adjustBillDetail.setAdjustData(rowObj.getBigDecimal("adjustdata"));
                adjustBillDetail.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                adjustBillDetail.setFinalData(rowObj.getBigDecimal("finaldata"));
                detailList.add(adjustBillDetail);
            }
        } else {
            // In this branch the head step must have set a business model, which it does only when
            // the head has a bizmodel reference.
            Long bizModelId = adjustBill.getBizModel().getId();
            // The model cache helper is fetched once per call and used for every row's account
            // lookup below.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // The candidate custom dimensions come from the business model. Each row then narrows
            // them by the dataset of its account.
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
            for (int i = 0; i < entityRows.size(); i++) {
                DynamicObject rowObj = entityRows.get(i);
                AdjustBillDetail adjustBillDetail = new AdjustBillDetail();
                // Row numbering works as in the eb branch: the position in the collection when
                // auditing, otherwise the ordersign prefix before the colon.
                if (isAudit)
                    adjustBillDetail.setRow(i);
                else {
                    String orderSign = rowObj.getString("ordersign");
                    if (orderSign.indexOf(":") != -1) {
                        String rowIndex = orderSign.substring(0, orderSign.indexOf(":"));
                        int row = Integer.parseInt(rowIndex);
                        adjustBillDetail.setRow(row);
                    }

                }
                // Unlike the eb branch, references here also carry their display names, and a
                // budget period and a metric are read in place of a plain period. None of them is
                // null-checked, so each stored row must hold all four.
                DynamicObject budgetPeriodObj = rowObj.getDynamicObject("budgetperiod");
                BasicData budgetPeriod = new BasicData();
                budgetPeriod.setId(budgetPeriodObj.getLong("id"));
                budgetPeriod.setNumber(budgetPeriodObj.getString("number"));
                budgetPeriod.setName(budgetPeriodObj.getString("name"));
                adjustBillDetail.setBudgetPeriod(budgetPeriod);
                DynamicObject entityObj = rowObj.getDynamicObject("entity");
                BasicData entity = new BasicData();
                entity.setId(entityObj.getLong("id"));
                entity.setNumber(entityObj.getString("number"));
                entity.setName(entityObj.getString("name"));
                adjustBillDetail.setEntity(entity);
                DynamicObject accountObj = rowObj.getDynamicObject("account");
                Long accountId = accountObj.getLong("id");
                BasicData account = new BasicData();
                account.setId(accountId);
                account.setNumber(accountObj.getString("number"));
                account.setName(accountObj.getString("name"));
                adjustBillDetail.setAccount(account);
                DynamicObject metricObj = rowObj.getDynamicObject("metric");
                BasicData metric = new BasicData();
                metric.setId(metricObj.getLong("id"));
                metric.setNumber(metricObj.getString("number"));
                metric.setName(metricObj.getString("name"));
                adjustBillDetail.setMetric(metric);
                // The account is looked up by id in the Account system dimension. A row whose
                // account is not in the cache is dropped before it is added to the list, and its
                // built fields are discarded; the other rows keep their own row numbers.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                // The account member's dataset id is kept on the detail and also decides which of
                // the business model's dimensions apply to this row.
                Long datasetId = accountMember.getDatasetId();
                adjustBillDetail.setDatasetId(datasetId);
                Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                List<CustomDim> customDimList = new ArrayList<>(rowCustomDimMap.size());
                for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    // Custom dimension fields are read by the same key the map uses, with no
                    // prefix, unlike the grid variant below.
                    DynamicObject customDimObj = rowObj.getDynamicObject(dimKey);
                    CustomDim customDim = new CustomDim();
                    customDim.setDimNumber(dimension.getNumber());
                    // A blank dimension gets the none member number plus a localized name built
                    // from a resource template that takes the dimension's name as its argument, so
                    // callers always see a name for every listed dimension.
                    if (customDimObj != null) {
                        customDim.setMemberNumber(customDimObj.getString("number"));
                        customDim.setMemberName(customDimObj.getString("name"));
                    } else {
                        customDim.setMemberNumber(dimension.getNoneNumber());
                        customDim.setMemberName(ResManager.loadResFormat("不区分%1", "AdjustBillConvertor_1", "epm-eb-business", dimension.getName()));
                    }
                    customDimList.add(customDim);
                }
                adjustBillDetail.setCustomDimList(customDimList);
                adjustBillDetail.setAdjustData(rowObj.getBigDecimal("adjustdata"));
                adjustBillDetail.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                adjustBillDetail.setFinalData(rowObj.getBigDecimal("finaldata"));
                // Only bills whose type equals the adjpst enum number carry a per-detail group
                // number; for any other type groupNum is left unset.
                String billType = adjustBill.getBillType();
                if (EbAdjBillTypeEnum.adjpst.getNumber().equals(billType)) {
            		adjustBillDetail.setGroupNum(rowObj.getString("groupnum"));
            	}
                detailList.add(adjustBillDetail);
            }
        }
        // The list is stored even when every row was skipped and it is empty, which differs from
        // the early return for a bill that has no rows at all.
        adjustBill.setDetailList(detailList);
    }

    /**
     * 获取单据头信息
     *
     * @param adjustBill 调整单
     * @param dataModel  数据模型
     */
    private static void setBillHeadValue(AdjustBill adjustBill, IDataModel dataModel) {
        // Head mapping matches the DynamicObject overload, but values come from the form's data
        // model and are cast. The id cast requires the model to hold a Long, or null, under "id";
        // any other type throws ClassCastException.
        adjustBill.setBillId((Long) dataModel.getValue("id"));
        adjustBill.setBillNumber((String) dataModel.getValue("billno"));
        adjustBill.setBillType((String) dataModel.getValue("billtype"));
        DynamicObject modelObj = (DynamicObject) dataModel.getValue("model");
        Long modelId = modelObj.getLong("id");
        BasicData model = new BasicData();
        model.setId(modelId);
        model.setNumber(modelObj.getString("number"));
        adjustBill.setModel(model);
        // As in the other overload, eb models read a year and other models read a bizmodel. Only
        // the present one is set on the bean.
        if (AdjustHelper.isEb(modelId)) {
            DynamicObject yearObj = (DynamicObject) dataModel.getValue("year");
            if (yearObj != null) {
                BasicData year = new BasicData();
                year.setId(yearObj.getLong("id"));
                year.setNumber(yearObj.getString("number"));
                adjustBill.setYear(year);
            }
        } else {
            DynamicObject bizModelObj = (DynamicObject) dataModel.getValue("bizmodel");
            if (bizModelObj != null) {
                BasicData bizModel = new BasicData();
                bizModel.setId(bizModelObj.getLong("id"));
                bizModel.setNumber(bizModelObj.getString("number"));
                adjustBill.setBizModel(bizModel);
            }
        }
        // The optional references follow the same rule: each is set only when the data model holds
        // a value for it.
        DynamicObject dataTypeObj = (DynamicObject) dataModel.getValue("datatype");
        if (dataTypeObj != null) {
            BasicData dataType = new BasicData();
            dataType.setId(dataTypeObj.getLong("id"));
            dataType.setNumber(dataTypeObj.getString("number"));
            adjustBill.setDataType(dataType);
        }
        DynamicObject changeTypeObj = (DynamicObject) dataModel.getValue("changetype");
        if (changeTypeObj != null) {
            BasicData changeType = new BasicData();
            changeType.setId(changeTypeObj.getLong("id"));
            changeType.setNumber(changeTypeObj.getString("number"));
            adjustBill.setChangeType(changeType);
        }
        DynamicObject versionObj = (DynamicObject) dataModel.getValue("version");
        if (versionObj != null) {
            BasicData version = new BasicData();
            version.setId(versionObj.getLong("id"));
            version.setNumber(versionObj.getString("number"));
            adjustBill.setVersion(version);
        }
        DynamicObject currencyObj = (DynamicObject) dataModel.getValue("currency");
        if (currencyObj != null) {
            BasicData currency = new BasicData();
            currency.setId(currencyObj.getLong("id"));
            currency.setNumber(currencyObj.getString("number"));
            adjustBill.setCurrency(currency);
        }
    }

    /**
     * 获取单据体信息
     *
     * @param adjustBill    调整单
     * @param dataModel     数据模型
     * @param completedRows 更新数据的行号
     */
    private static void setBillEntryValue(AdjustBill adjustBill, IDataModel dataModel, Set<Integer> completedRows) {
        // Only the row indexes in completedRows are converted, not the whole entry. An empty set
        // returns without setting a detail list.
        if (CollectionUtils.isEmpty(completedRows)) {
            return;
        }

        Long modelId = adjustBill.getModel().getId();
        List<AdjustBillDetail> detailList = new ArrayList<>(completedRows.size());
        if (AdjustHelper.isEb(modelId)) {
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
            // Details follow the set's iteration order, which is ascending row order only if the
            // caller's set keeps one.
            for (Integer row : completedRows) {
                // Each index is used directly as the adjdetailentity row index and stored as the
                // detail's row. The row object is dereferenced without a check, so every index
                // must point at an existing row.
                DynamicObject rowObj = dataModel.getEntryRowEntity("adjdetailentity", row);
                AdjustBillDetail adjustBillDetail = new AdjustBillDetail();
                adjustBillDetail.setRow(row);
                DynamicObject periodObj = rowObj.getDynamicObject("period");
                BasicData period = new BasicData();
                period.setId(periodObj.getLong("id"));
                period.setNumber(periodObj.getString("number"));
                adjustBillDetail.setPeriod(period);
                DynamicObject entityObj = rowObj.getDynamicObject("entity");
                BasicData entity = new BasicData();
                entity.setId(entityObj.getLong("id"));
                entity.setNumber(entityObj.getString("number"));
                adjustBillDetail.setEntity(entity);
                DynamicObject accountObj = rowObj.getDynamicObject("account");
                Long accountId = accountObj.getLong("id");
                BasicData account = new BasicData();
                account.setId(accountId);
                account.setNumber(accountObj.getString("number"));
                adjustBillDetail.setAccount(account);
                List<CustomDim> customDimList = new ArrayList<>(customDimMap.size());
                for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    // On this path a blank dimension is left out of the list rather than filled
                    // with its none member, so a detail may list fewer dimensions than the model
                    // defines.
                    DynamicObject customDimObj = rowObj.getDynamicObject(dimKey);
                    if (customDimObj != null) {
                        CustomDim customDim = new CustomDim();
                        customDim.setDimNumber(dimension.getNumber());
                        customDim.setMemberNumber(customDimObj.getString("number"));
                        customDimList.add(customDim);
                    }
                }
                adjustBillDetail.setCustomDimList(customDimList);
                // Only the adjustment and final amounts are read here; the submitted value stays
                // unset on these details.
                adjustBillDetail.setAdjustData(rowObj.getBigDecimal("adjustdata"));
                adjustBillDetail.setFinalData(rowObj.getBigDecimal("finaldata"));
                detailList.add(adjustBillDetail);
            }
        } else {
            // Same non-eb setup as the stored-bill path: the business model id from the head, one
            // cache helper, and the business model's custom dimensions.
            Long bizModelId = adjustBill.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
            for (Integer row : completedRows) {
                // Rows are again fetched by index from adjdetailentity, and the index becomes the
                // detail's row. Budget period, entity, account and metric must all be present on
                // the row.
                DynamicObject rowObj = dataModel.getEntryRowEntity("adjdetailentity", row);
                AdjustBillDetail adjustBillDetail = new AdjustBillDetail();
                adjustBillDetail.setRow(row);
                DynamicObject budgetPeriodObj = rowObj.getDynamicObject("budgetperiod");
                BasicData budgetPeriod = new BasicData();
                budgetPeriod.setId(budgetPeriodObj.getLong("id"));
                budgetPeriod.setNumber(budgetPeriodObj.getString("number"));
                budgetPeriod.setName(budgetPeriodObj.getString("name"));
                adjustBillDetail.setBudgetPeriod(budgetPeriod);
                DynamicObject entityObj = rowObj.getDynamicObject("entity");
                BasicData entity = new BasicData();
                entity.setId(entityObj.getLong("id"));
                entity.setNumber(entityObj.getString("number"));
                entity.setName(entityObj.getString("name"));
                adjustBillDetail.setEntity(entity);
                DynamicObject accountObj = rowObj.getDynamicObject("account");
                Long accountId = accountObj.getLong("id");
                BasicData account = new BasicData();
                account.setId(accountId);
                account.setNumber(accountObj.getString("number"));
                account.setName(accountObj.getString("name"));
                adjustBillDetail.setAccount(account);
                DynamicObject metricObj = rowObj.getDynamicObject("metric");
                BasicData metric = new BasicData();
                metric.setId(metricObj.getLong("id"));
                metric.setNumber(metricObj.getString("number"));
                metric.setName(metricObj.getString("name"));
                adjustBillDetail.setMetric(metric);
                // Rows whose account is missing from the cache are skipped, so the result can hold
                // fewer details than completedRows has entries.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                adjustBillDetail.setDatasetId(datasetId);
                // The account's dataset narrows the business model's dimensions for this row, and
                // the dataset id is kept on the detail.
                Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                List<CustomDim> customDimList = new ArrayList<>(rowCustomDimMap.size());
                for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    DynamicObject customDimObj = rowObj.getDynamicObject(dimKey);
                    // Blank dimensions are omitted here as well, with no none member and no
                    // localized name.
                    if (customDimObj != null) {
                        CustomDim customDim = new CustomDim();
                        customDim.setDimNumber(dimension.getNumber());
                        customDim.setMemberNumber(customDimObj.getString("number"));
                        customDim.setMemberName(customDimObj.getString("name"));
                        customDimList.add(customDim);
                    }
                }
                adjustBillDetail.setCustomDimList(customDimList);
                adjustBillDetail.setAdjustData(rowObj.getBigDecimal("adjustdata"));
                adjustBillDetail.setFinalData(rowObj.getBigDecimal("finaldata"));
                String billType = adjustBill.getBillType();
                // The group number is copied only for adjpst bills, as on the stored-bill path.
                if (EbAdjBillTypeEnum.adjpst.getNumber().equals(billType)) {
                	adjustBillDetail.setGroupNum(rowObj.getString("groupnum"));
                }
                detailList.add(adjustBillDetail);
            }
        }
        // The list is stored even when it is empty because every listed row was skipped.
        adjustBill.setDetailList(detailList);
    }

    /**
     * 获取单据体信息
     *
     * @param adjustBill    调整单
     * @param dataModel     数据模型
     * @param completedRows 更新数据的行号
     * @param periodColumns 更新数据的列号
     */
    private static void setBillEntryValue(AdjustBill adjustBill, IDataModel dataModel, Set<Integer> completedRows, Set<Integer> periodColumns) {
        // Reads the wide grid entry entryentity. A grid row holds its shared dimensions in
        // adj-prefixed fields and one column group per period, numbered from 1. An empty
        // completedRows returns without setting a detail list.
        if (CollectionUtils.isEmpty(completedRows)) {
            return;
        }

        Long modelId = adjustBill.getModel().getId();
        List<AdjustBillDetail> detailList = new ArrayList<>(completedRows.size());
        if (AdjustHelper.isEb(modelId)) {
            // The model-wide custom dimensions are fetched once for all grid rows.
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
            for (Integer row : completedRows) {
                // An index that does not resolve to a grid row is skipped instead of failing.
                DynamicObject rowObj = dataModel.getEntryRowEntity("entryentity", row);
                if (rowObj == null) {
                    continue;
                }
                // Entity, account and custom dimensions are built once per grid row, and the same
                // instances are handed to every period detail of that row. In this branch entity
                // and account are dereferenced without null checks.
                DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
                BasicData entity = new BasicData();
                entity.setId(entityObj.getLong("id"));
                entity.setNumber(entityObj.getString("number"));
                DynamicObject accountObj = rowObj.getDynamicObject("adjaccount");
                Long accountId = accountObj.getLong("id");
                BasicData account = new BasicData();
                account.setId(accountId);
                account.setNumber(accountObj.getString("number"));
                List<CustomDim> customDimList = new ArrayList<>(customDimMap.size());
                for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    // Grid fields put adj in front of the dimension key, so a dimension under key
                    // k is read from field adjk. A blank field falls back to the dimension's none
                    // member number.
                    DynamicObject customDimObj = rowObj.getDynamicObject("adj" + dimKey);
                    CustomDim customDim = new CustomDim();
                    customDim.setDimNumber(dimension.getNumber());
                    if (customDimObj != null) {
                        customDim.setMemberNumber(customDimObj.getString("number"));
                    } else {
                        customDim.setMemberNumber(dimension.getNoneNumber());
                    }
                    customDimList.add(customDim);
                }
                // Only the size of periodColumns is used, not its values. With three entries, the
                // fields adjperiod1 to adjperiod3 are read, each paired with adjadjustdata and
                // adjfinaldata of the same number.
                for (int j = 1; j <= periodColumns.size(); j++) {
                    AdjustBillDetail adjustBillDetail = new AdjustBillDetail();
                    adjustBillDetail.setRow(row);
                    DynamicObject periodObj = rowObj.getDynamicObject("adjperiod" + j);
                    // A period column with a blank period yields no detail. For example, a row
                    // with periods filled in columns 1 and 3 of three gives two details, both
                    // carrying the same row number.
                    if (periodObj != null) {
                        BasicData period = new BasicData();
                        period.setId(periodObj.getLong("id"));
                        period.setNumber(periodObj.getString("number"));
                        adjustBillDetail.setPeriod(period);
                        adjustBillDetail.setEntity(entity);
                        adjustBillDetail.setAccount(account);
                        adjustBillDetail.setCustomDimList(customDimList);
                        adjustBillDetail.setAdjustData(rowObj.getBigDecimal("adjadjustdata" + j));
                        adjustBillDetail.setFinalData(rowObj.getBigDecimal("adjfinaldata" + j));
                        detailList.add(adjustBillDetail);
                    }
                }
            }
        } else {
            // In the non-eb grid branch, every required reference (grid row, entity, account,
            // metric and cached account member) is checked. A missing one skips the whole grid
            // row, so none of its periods produce details.
            Long bizModelId = adjustBill.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
            for (Integer row : completedRows) {
                DynamicObject rowObj = dataModel.getEntryRowEntity("entryentity", row);
                if (rowObj == null) {
                    continue;
                }
                DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
                if (entityObj == null) {
                    continue;
                }
                BasicData entity = new BasicData();
                entity.setId(entityObj.getLong("id"));
                entity.setNumber(entityObj.getString("number"));
                entity.setName(entityObj.getString("name"));
                DynamicObject accountObj = rowObj.getDynamicObject("adjaccount");
                if (accountObj == null) {
                    continue;
                }
                Long accountId = accountObj.getLong("id");
                BasicData account = new BasicData();
                account.setId(accountId);
                account.setNumber(accountObj.getString("number"));
                account.setName(accountObj.getString("name"));
                DynamicObject metricObj = rowObj.getDynamicObject("adjmetric");
                if (metricObj == null) {
                    continue;
                }
                BasicData metric = new BasicData();
                metric.setId(metricObj.getLong("id"));
                metric.setNumber(metricObj.getString("number"));
                metric.setName(metricObj.getString("name"));
                // The account member's dataset must be resolved before the dimensions are built,
                // because it selects which business-model dimensions apply to this grid row.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                // The narrowed dimension map decides both the size and the content of the shared
                // customDimList for this row.
                Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                List<CustomDim> customDimList = new ArrayList<>(rowCustomDimMap.size());
                for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    // Fields use the adj prefix. Blank ones get the none member number and the
                    // localized name built from the dimension's name, as on the stored-bill path.
                    DynamicObject customDimObj = rowObj.getDynamicObject("adj" + dimKey);
                    CustomDim customDim = new CustomDim();
                    customDim.setDimNumber(dimension.getNumber());
                    if (customDimObj != null) {
                        customDim.setMemberNumber(customDimObj.getString("number"));
                        customDim.setMemberName(customDimObj.getString("name"));
                    } else {
                        customDim.setMemberNumber(dimension.getNoneNumber());
                        customDim.setMemberName(ResManager.loadResFormat("不区分%1", "AdjustBillConvertor_1", "epm-eb-business", dimension.getName()));
                    }
                    customDimList.add(customDim);
                }
                // Budget periods are read from adjbudgetperiod1 up to adjbudgetperiodN, where N is
                // the size of periodColumns. Each non-blank column produces one detail that also
                // gets this row's dataset id and metric.
                for (int j = 1; j <= periodColumns.size(); j++) {
                    AdjustBillDetail adjustBillDetail = new AdjustBillDetail();
                    adjustBillDetail.setRow(row);
                    DynamicObject budgetPeriodObj = rowObj.getDynamicObject("adjbudgetperiod" + j);
                    if (budgetPeriodObj != null) {
                        BasicData budgetPeriod = new BasicData();
                        budgetPeriod.setId(budgetPeriodObj.getLong("id"));
                        budgetPeriod.setNumber(budgetPeriodObj.getString("number"));
                        budgetPeriod.setName(budgetPeriodObj.getString("name"));
                        adjustBillDetail.setBudgetPeriod(budgetPeriod);
                        adjustBillDetail.setEntity(entity);
                        adjustBillDetail.setAccount(account);
                        adjustBillDetail.setDatasetId(datasetId);
                        adjustBillDetail.setMetric(metric);
                        adjustBillDetail.setCustomDimList(customDimList);
                        adjustBillDetail.setAdjustData(rowObj.getBigDecimal("adjadjustdata" + j));
                        adjustBillDetail.setFinalData(rowObj.getBigDecimal("adjfinaldata" + j));
                        // For adjpst bills the group number comes from the single adjgroupnum
                        // field, so every period detail of one grid row gets the same group
                        // number.
                        String billType = adjustBill.getBillType();
                        if (EbAdjBillTypeEnum.adjpst.getNumber().equals(billType)) {
                        	adjustBillDetail.setGroupNum(rowObj.getString("adjgroupnum"));
                        }
                        detailList.add(adjustBillDetail);
                    }
                }
            }
        }
        // The list is stored even when it is empty because every grid row or period column was
        // skipped.
        adjustBill.setDetailList(detailList);
    }

}
