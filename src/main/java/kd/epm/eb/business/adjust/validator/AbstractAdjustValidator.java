/*
 * Validates budget adjustment bills for an expense-budget form and an overall-budget form, either
 * as a batch of ExtendedDataEntity objects or one bill at a time. An IAdjustValidatorSource
 * supplies field values and entry rows, and receives any errors. batchValidate moves the source
 * onto each bill with setDynObj4Batch and runs header, model, permission and required-input
 * checks; which checks run depends on whether the operation is "save" or "submit". On submit, the
 * bills that survive go to validateList, which builds dimension strings in buildBillInfoCollection
 * and hands them to CheckAdjust or CheckAdjustment. It then drops bills that collected errors and
 * checks write permission row by row. getInstance picks the subclass from isEbForm.
 */
package kd.epm.eb.business.adjust.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.CheckAdjust;
import kd.epm.eb.business.adjust.CheckAdjustment;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 调整单校验抽象类
 * <p>数据来源通过 {@link IAdjustValidatorSource} 提供</p>
 * <b>子类</b>
 * <p>1、{@link ExpenseBudgetAdjustValidator} 费用预算校验实现</p>
 * <p>2、{@link OverallAdjustValidator} 总体预算校验实现</p>
 */
public abstract class AbstractAdjustValidator {

    /**
     * Shared logger. The batch paths log any caught Throwable here and show the user only the
     * request trace id.
     */
    protected static final Log log = LogFactory.getLog(AbstractAdjustValidator.class);


    /**
     * Every field read (getValue, getEntryEntity) and every error report goes through this source.
     * The batch methods move it onto each bill with setDynObj4Batch before reading, so reads
     * always reflect the bill that was set last.
     */
    private IAdjustValidatorSource source = null;

    /**
     * Compared against "save" and "submit" in batchValidate to choose which checks run. Any other
     * value, including null, skips both the save-only and the submit-only steps.
     */
    private String operation = null;

    /**
     * 构造校验器
     * @param source 数据源（数据来源）
     * @param operation 操作
     */
    protected AbstractAdjustValidator(@NotNull IAdjustValidatorSource source, @NotNull String operation) {
        this.source = source;
        this.operation = operation;
    }

    /**
     * 数据源
     * @return 数据源
     */
    public IAdjustValidatorSource getSource() {
        return this.source;
    }

    /**
     * 此次调整单校验的操作
     * @return 校验的操作
     */
    public String getOperation() {
        return this.operation;
    }

    /**
     * getErrorInfos returns this same list object rather than a copy, so callers and subclasses
     * share and change one list.
     */
    private List<String> errorInfos = new ArrayList<>(16);

    /**
     * 错误信息列表
     * @return 错误信息列表
     */
    public List<String> getErrorInfos() {
        return this.errorInfos;
    }


    private  DynamicInfoCollection billInfos = null;

    /**
     * 单据信息封装
     * @return 单据信息封装
     */
    public  DynamicInfoCollection getBillInfos() {
        return billInfos;
    }

    /************************************************** 批量操作 **************************************************/

    /**
     * <p>数据合法性校验，错误信息写入数据源</p>
     * <pre>
     * 1、保存时校验单据头必录项和分录维度权限
     * 2、校验体系和业务模型是否已选择
     * 3、提交时校验分录必录项，并对通过的单据做批量校验，具体实现可见 validateList
     * </pre>
     * @param dataEntities 调整单数据实体
     */
    public void batchValidate(ExtendedDataEntity[] dataEntities) {
       // A null or empty array produces no messages and makes no call on the source.
       if (dataEntities == null || dataEntities.length == 0) {
           return;
       }

        // dynObjs and dyndes grow in step, one entry per bill. Only bills that pass every per-bill
        // check are added, so the submit-time batch step sees just those bills.
        List<DynamicObject> dynObjs = new ArrayList<>(dataEntities.length);
       List<ExtendedDataEntity> dyndes = new ArrayList<>(dataEntities.length);
       // 逐单校验
       for (ExtendedDataEntity ede : dataEntities) {
           try {
               // Must run first, because checkMustInputProp, beforeCheckModel, checkDimPerm and
               // checkMustInput all read the current bill through getSource().
               getSource().setDynObj4Batch(ede.getDataEntity());
               // 保存时校验单据头必录项
               if ("save".equals(getOperation())) {
                   if (checkMustInputProp(ede, "billtype")) {
                       return;
                   }
                   if (checkMustInputProp(ede, "applier")) {
                       return;
                   }
                   if (checkMustInputProp(ede, "billstatus")) {
                       return;
                   }
                   if (checkMustInputProp(ede, "applydate")) {
                       return;
                   }
                   if (checkMustInputProp(ede, "company")) {
                       return;
                   }
                   if (checkMustInputProp(ede, "department")) {
                       return;
                   }
               }
               // A missing model, or a missing business model on the overall form, also returns
               // from the whole method. Permission and required-input failures below use continue
               // instead and move on to the next bill.
               String checkMsg = beforeCheckModel();
               if (checkMsg != null) {
                   processErrorMsg(false, ede, checkMsg);
                   return;
               }
               if ("save".equals(getOperation())) {
                   // Reads the current bill's "entryentity" rows and also switches cell enablement
                   // through setEnable. If any row lacks write permission, the bill is left out of
                   // the batch step.
                   List<String> msgs =  checkDimPerm();
                   if (msgs != null && !msgs.isEmpty()) {
                       processErrorMsg(false, ede, msgs);
                       continue;
                   }
               }

               // Only the overall form gets the source's own per-bill validation here.
               if (!getSource().isEbForm()) {
                   // 非费用预算形态才做单条校验
                   getSource().singleValidate(getOperation());
               }

               // 必录项校验
               if ("submit".equals(getOperation())) {
                   // checkMustInput returns null when every row is complete, so both null and
                   // empty mean that the bill passed.
                   List<String> msgs =  checkMustInput();
                   if (msgs != null && !msgs.isEmpty()) {
                       processErrorMsg(false, ede, msgs);
                       continue;
                   }
               }

               // Only reached when all checks for the operation passed.
               dynObjs.add(ede.getDataEntity());
               dyndes.add(ede);
           } catch (Throwable e) {
               // A failure on one bill is logged, and that bill gets only the trace id as its
               // message. The loop then carries on without adding the bill.
               log.error(e);
               processErrorMsg(false, ede, RequestContext.getOrCreate().getTraceId());
           }
       }
       try {
           // 提交时对通过的单据做批量校验
           if (!dynObjs.isEmpty() && "submit".equals(getOperation())) {
               Map<String, String> errorInfos = validateList(getSource().isEbForm(),
                       dynObjs.toArray(new DynamicObject[0]));
               if (errorInfos  != null && !errorInfos.isEmpty()) {
                   for (ExtendedDataEntity ede : dyndes) {
                       // errorInfos is keyed by bill number, so messages are matched back through
                       // "billno". hasNumber is true because the messages built in this class
                       // already name the bill.
                       String error = errorInfos.get(ede.getValue("billno"));
                       if (error != null) {
                           processErrorMsg(true, ede, error);
                       }
                   }
               }
           }
       } catch (Throwable e) {
           // If the batch step throws, every bill that reached it gets the trace id message,
           // whether or not it had a specific error.
           log.error(e);
           for (ExtendedDataEntity ede : dyndes) {
               processErrorMsg(false, ede, RequestContext.getOrCreate().getTraceId());
           }
       }
   }


    /**
     * Returns true when the value is null, a localized string with an empty locale value, or an
     * empty String. Any other non-null type, such as a DynamicObject, counts as filled. On true,
     * it has already reported a message naming the bill number and the raw property key.
     */
    private boolean checkMustInputProp(ExtendedDataEntity ede, String prop) {
        Object value = getSource().getValue(prop);
        boolean isEmpty = false;
        if (value == null) {
            isEmpty = true;
        } else if (value instanceof ILocaleString) {
            if (StringUtils.isEmpty(((ILocaleString)value).getLocaleValue())) {
                isEmpty = true;
            }
        } else if (value instanceof String) {
            if (StringUtils.isEmpty(((String)value))) {
                isEmpty = true;
            }
        }
        if (isEmpty) {
            String msg = ResManager.loadResFormat("请填写单据%1的必录项%2。", "AdjustBillListPlugin_15_repair",
                    "epm-eb-formplugin", new Object[] {getSource().getValue("billno"), prop});
            processErrorMsg(true, ede, msg);
        }
        return isEmpty;
    }



    /******************* 费用预算 和 总体预算的批处理校验 *****************************/
    /**
     * <p>批量校验入口</p>
     * @param isEb isEb为true时，调用的是费用预算形态的校验逻辑；否则调用总体预算的形态。
     * @param bills 调整单
     * @return 错误信息，key为billNo value为错误信息描述
     */
    public Map<String, String> validateList(boolean isEb, DynamicObject[] bills) {

        // Insertion order follows the order of the check stages. A later put for the same bill
        // number replaces the earlier message.
        Map<String, String> errorInfos = new LinkedHashMap<>(16);
        // Null or empty input returns an empty map, never null.
        if (bills == null || bills.length == 0) {
            return errorInfos;
        }
        // Moves the source onto the first bill, so getModelId and getBizModelId, used below for
        // caches and permission checks, come from that bill for the whole call.
        getSource().setDynObj4Batch(bills[0]);

        // 本次需要的模型id
        Set<String> modelIds = new HashSet<>(16);
        // 单据头维度
        List<String> headDimKeys = new ArrayList<>(16);
        // Header dimension property keys, read in this order. The overall form reads
        // "budgetperiods" where the expense form reads "Year". The member numbers found are joined
        // with "|" into headDimStr.
        if (!isEb) {
            Collections.addAll(headDimKeys, "DataType", "Version", "budgetperiods", "ChangeType", "Currency");
        } else {
            Collections.addAll(headDimKeys, "DataType", "Version", "Year", "ChangeType", "Currency");
        }

        // Distinct model ids; only the expense path uses them, to query custom dimensions for all
        // the models in one query.
        for (DynamicObject bill : bills) {
            String modelId = bill.getString("model.id");
            modelIds.add(modelId);
        }

        // Stays null on the overall path, which getCustomDimsByModelCube handles by returning
        // null.
        Map<String, DynamicInfoCollection> CustomDimInfo = null;

        // Filled only on the overall path, keyed by bill id, with that bill's custom dimensions in
        // customdimN order.
        Map<Long, List<DynamicObject>> definedDimMap = new HashMap<>(16);
        if (isEb) {
            // 变量只查一遍
            CustomDimInfo = queryAllCustomDimsInfoOfModels(modelIds);
        } else {
            buildBgmDefineds(bills, definedDimMap);
        }
        //将单据 必要信息封装到 DynamicInfoCollection中，同时记录数据有误的单据
        DynamicInfoCollection billInfos = buildBillInfoCollection(bills, headDimKeys, errorInfos, CustomDimInfo,
                definedDimMap, isEb);
        // 有效单据集合
        List<DynamicInfoCollection.InfoObject> infoList = billInfos.getValues();
        // Bills that failed any earlier check were never added to billInfos, so the downstream
        // rules run only when at least one bill passed.
        if (infoList.size() > 0) {
            if (!isEb) {
                // 按通过的单据 id 重新加载单据
                List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
                // On the overall path, full bills are reloaded from "bgm_adjustbill" by the ids
                // that passed, and those entities go to the CheckAdjust or CheckAdjustment call.
                // The ids were stored as strings, hence Long.valueOf.
                List<Long> passedBillIds = new ArrayList<>(values.size());
                for (DynamicInfoCollection.InfoObject in : values) {
                    String billId = (String)in.getValueByPropName("billId");
                    passedBillIds.add(Long.valueOf(billId));
                }
                DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIds.toArray(),
                        EntityMetadataCache.getDataEntityType("bgm_adjustbill"));
                // The source's form type, read from the first bill, decides the variant: "1" uses
                // CheckAdjustment, and any other value uses CheckAdjust.
                if ("1".equals(getSource().getFormType())) {
                    CheckAdjustment.bgmbatchIsSubmitAdjustment(passedBills, definedDimMap, billInfos);
                } else {
                    CheckAdjust.bgmbatchIsSubmitAdjust(passedBills, definedDimMap, billInfos);
                }
            } else if (isEb) {
                if ("1".equals(getSource().getFormType())) {
                    CheckAdjustment.batchIsSubmitAdjustment(billInfos, headDimKeys, CustomDimInfo);
                } else {
                    CheckAdjust.batchIsSubmitAdjust(billInfos, headDimKeys, CustomDimInfo);
                }
            }

            // 有效单据校验，非法数据封装处理
            getCheckInfoAndMoveBills(billInfos.getValues(), errorInfos);

            // 总体预算的必录项校验
            if (!isEb) {
                // Required-input rules for the overall form, recorded into the same map.
                AdjustBillValidator.batchValidate(infoList, errorInfos);
            }

            // 分录行维度权限校验
            checkDimPerm(bills, billInfos.getValues(), errorInfos);

        }
        return errorInfos;
    }

    /**
     * 获取指定预算模型下的自定义维度
     * @param modelIds 预算模型
     * @return key 体系编码，value依次为编码、序号、编码、简码、名称、维度id
     */
    private Map<String, DynamicInfoCollection> queryAllCustomDimsInfoOfModels(Set<String> modelIds) {
        // Queries only non-system dimensions ("issysdimension" = "0"), ordered by "dseq".
        QFBuilder qb = new QFBuilder("model", "in", IDUtils.toLongs(modelIds));
        qb.add("issysdimension","=","0");
        DynamicObjectCollection customDims = QueryServiceHelper.query("epm_dimension",
                "number,name,id,model.number,dseq,shortnumber", qb.toArray(), "dseq");
        // Keyed by model number. Each value lists that model's custom dimensions with columns
        // controlkey, seq, number, shortNum, name and id; controlkey and number both hold the
        // dimension number.
        Map<String, DynamicInfoCollection> custemInfos = new HashMap<>(16);
        int seq = 1;
        // No custom dimensions in any model gives an empty map, so expense rows then require no
        // customdimN fields.
        if (customDims.isEmpty()) {
            return custemInfos;
        }
        DynamicObject dim;
        String modelCube;
        String name;
        String number;
        String id;
        String shortNum;
        DynamicInfoCollection dimInfo;
        for (int i = 0; i < customDims.size(); i++) {
            dim = customDims.get(i);
            modelCube = dim.getString("model.number");
            //名称
            name = dim.getString("name");
            number = dim.getString("number");
            id = dim.getString("id");
            shortNum = dim.getString("shortnumber");
            dimInfo = custemInfos.get(modelCube);
            if (dimInfo == null) {
                dimInfo = new DynamicInfoCollection(ResManager.loadKDString("自定义维度信息-序号、编码、简码、名称、id",
                        "AdjustBillListPlugin_16", "epm-eb-formplugin"),
                        new String[]{"controlkey", "seq", "number", "shortNum", "name", "id"});
                custemInfos.put(modelCube, dimInfo);
            }
            // seq is the 1-based position within the model's group, and the query orders by dseq.
            // For example, the third custom dimension of a model gets seq 3, and
            // buildBillInfoCollection then requires row field "customdim3" for it.
            seq = dimInfo.getValues().size()+1;
            dimInfo.addInfo(new Object[]{number, seq, number,shortNum, name, id});
        }
        return custemInfos;
    }

    /**
     * 预算总体获取自定义维度信息
     * @param bills 调整单
     * @param definedDimMap 自定义维度
     */
    private void buildBgmDefineds(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
        // For each bill, uses the bill's own model cache but the business model of the source's
        // current bill. It wraps each non-preset dimension in a new in-memory epm_dimension
        // object. The list order fixes which customdimN index is read for the bill later.
        for (DynamicObject tempBill : bills) {
            List<DynamicObject> customDims = new ArrayList<>();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(tempBill.getLong("model.id"));
            List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
            for (Dimension dimension : dimensionList) {
                if (!dimension.isPreset()) {
                    DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
                    dim.set("id", dimension.getId());
                    dim.set("shortnumber", dimension.getShortNumber());
                    dim.set("number", dimension.getNumber());
                    dim.set("name", dimension.getName());
                    customDims.add(dim);
                }
            }
            definedDimMap.put(tempBill.getLong("id"), customDims);
        }
    }

    /**
     * Returns null when the map is null or has no entry for the model number.
     */
    private DynamicInfoCollection getCustomDimsByModelCube(String modelCube, Map<String, DynamicInfoCollection> CustomDimInfo) {
        DynamicInfoCollection infos = null;
        if (CustomDimInfo != null) {
            infos = CustomDimInfo.get(modelCube);
        }
        return infos;
    }

    /**
     * @param bills                             要处理的单据
     * @param headDimKeys                       单据头对应维度
     * @param errorInfo                         错误信息容器
     * @param CustomDimInfo                     自定义维度信息
     */
    private DynamicInfoCollection buildBillInfoCollection(DynamicObject[] bills, List<String> headDimKeys,
                                                          Map<String, String> errorInfo,
                                                          Map<String, DynamicInfoCollection> CustomDimInfo, Map<Long, List<DynamicObject>> definedDimMap, boolean isEb) {
        // Only the leading system keys are used. The row loop stops at the first key containing
        // "customdim", so custom dimensions come from dimSeqs or definedDimMap instead. The
        // expense form reads Period, Entity and Account; the overall form reads Entity, Account
        // and Metric.
        List<String> entryentityKeys = null;
        if (!isEb) {
            entryentityKeys = new ArrayList<>(Arrays.asList("Entity","Account", "Metric","customdim1", "customdim2", "customdim3",
                    "customdim4", "customdim5", "customdim6"));
        } else {
            entryentityKeys = new ArrayList<>(Arrays.asList(
                    "Period", "Entity", "Account",
                    "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
        }
        DynamicInfoCollection customDimInfo = null;
        // The column order here must match the array passed to addInfo at the end of the bill
        // loop.
        DynamicInfoCollection billInfos = new DynamicInfoCollection(
                ResManager.loadKDString("单据信息封装--体系Id,体系cube，单据编码，单据id，单据头维度串，分录维度串集合，错误信息", "AdjustBillListPlugin_13", "epm-eb-formplugin"),
                new String[]{"modelId", "modelCube", "billno", "billId", "headDimStr", "entityDimStrs", "errorInfo","billtype"});
        String formType = null;
        // A null map is replaced by a local one, and messages written to it then never reach the
        // caller.
        if (errorInfo == null) {
            errorInfo = new LinkedHashMap<>(16);
        }
        // The model cache and the business-model custom dimensions come from the source's current
        // bill and are shared by every bill in the loop.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(getModelId(), getBizModelId());
        // Every error put is followed by continue or continue l1, so each bill gets at most one
        // message from this method and is then skipped.
        l1:
        for (DynamicObject bill : bills) {
            String modelCube = bill.getString("model.number");
            String modelId = bill.getString("model.id");//体系id
            String billStatus = bill.getString("billstatus");//单据状态
            String billno = bill.getString("billno");//单据编码
            String billId = bill.getString("id");//单据ID
            formType = bill.getString("billtype");//调整单类型
            //查读  自定义维度
            customDimInfo = getCustomDimsByModelCube(modelCube, CustomDimInfo);
            // Only statuses "A" and "D" may go on; a null status or any other value rejects the
            // bill.
            if (billStatus == null || (!billStatus.equals("A") && !billStatus.equals("D"))) {
                // 单据状态都不是暂存，提示用户不是暂存状态无法提交
                errorInfo.put(billno, ResManager.loadResFormat("单据“%1”不是暂存状态，无法提交。",
                        "AdjustBillListPlugin_14_repair", "epm-eb-formplugin", billno));
                continue;
            }
            //单据头维度
            List<String> vals = new ArrayList<>(16);
            DynamicObject dimVal = null;
            for (String key : headDimKeys) {
                // A collection value adds the number of every "fbasedataid" entry. A single object
                // adds its number. Any other value, including null, counts as a missing required
                // field and is named by its key.
                if (bill.get(key) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection docs = bill.getDynamicObjectCollection(key);
                    for (DynamicObject obj : docs) {
                        vals.add(obj.getDynamicObject("fbasedataid").getString("number"));
                    }
                } else if (bill.get(key) instanceof DynamicObject) {
                    dimVal = bill.getDynamicObject(key);
                    vals.add(dimVal.getString("number"));
                } else {
                    errorInfo.put(billno, ResManager.loadResFormat("请填写单据%1的必录项%2。",
                            "AdjustBillListPlugin_15_repair", "epm-eb-formplugin", billno, key));
                    continue l1;
                }
            }
            // 调整原因
            String adjustreason = "adjustreason";
            // An empty adjustment reason rejects the bill before any row is read.
            if (bill.getString(adjustreason).equals("")) {
                errorInfo.put(billno, ResManager.loadResFormat("单据“%1”必录项调整原因未填写。",
                        "AdjustBillListPlugin_16_repair", "epm-eb-formplugin", billno));
                continue;
            }
            // For example, header numbers "D1", "V1", "P1", "C1" and "USD" become
            // "D1|V1|P1|C1|USD".
            String headDimStr = String.join("|", vals.toArray(new String[1]));

            //明细分录维度
            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("adjdetailentity");
            // A bill with no detail rows is rejected.
            if (entryRows.isEmpty()) {
                errorInfo.put(billno, ResManager.loadResFormat("单据“%1”有必录项调整明细未填写。",
                        "AdjustBillListPlugin_17_repair", "epm-eb-formplugin", billno));
                continue;
            }
            List<String> entityDimStrs = new ArrayList<>(16);
            String rowDimStr = null;
            //维度序号
            List<Object> dimSeqs = customDimInfo == null ? new ArrayList<>(16) :
                    customDimInfo.getAllValOfOneProp("seq");
            //分录key : ordersign   value：是否有调整数
            Map<String, Boolean> markRowAdjData = new HashMap<>(16);
            for (DynamicObject row : entryRows) {

                // Reset for each row, so it reflects only this row's adjustdata.
                boolean hasAdjust = false;
                // vals still holds the header numbers, so it is cleared before the row's own
                // numbers are collected.
                vals.clear();
                for (String key : entryentityKeys) {
                    if (key.contains("customdim")) {
                        break;
                    }
                    dimVal = row.getDynamicObject(key);
                    if (dimVal == null) {
                        errorInfo.put(billno, ResManager.loadResFormat("请填写单据%1的必录项%2。",
                                "AdjustBillListPlugin_15_repair", "epm-eb-formplugin", billno, key));
                        continue l1;
                    }
                    vals.add(dimVal.getString("number"));
                }

                // Expense form: every custom dimension in dimSeqs is required. The message for a
                // missing one names the seq number, not the dimension name.
                if (isEb) {
                    for (Object key : dimSeqs) {
                        dimVal = row.getDynamicObject("customdim" + key);
                        if (dimVal == null) {
                            errorInfo.put(billno, ResManager.loadResFormat("请填写单据%1的必录项%2。",
                                    "AdjustBillListPlugin_15_repair", "epm-eb-formplugin", billno, key));
                            continue l1;
                        }
                        vals.add(dimVal.getString("number"));
                    }
                } else {
                    // Overall form: filled custom dimensions are appended in index order, and
                    // empty ones are skipped here. Which ones are required is decided next.
                    List<DynamicObject> definedDims = definedDimMap.get(bill.getLong("id"));
                    //  查询分录中的自定义维度信息
                    for (int i = 0; i < definedDims.size(); i++) {
                        dimVal = row.getDynamicObject("customdim" + (i + 1));
                        if (dimVal != null) {
                            vals.add(dimVal.getString("number"));
                        }
                    }


                    // 按科目所属数据集校验自定义维度是否填写
                    long account = row.getLong("account.id");
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, account);
                    Long datasetId = accountMember.getDatasetId();
                    Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(getModelId(), datasetId,
                            customDimMap);
                    Set<Long> dimensionIds = new HashSet<>(16);
                    for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
                        String dimKey = entry.getKey();
                        Dimension dimension = entry.getValue();
                        DynamicObject customDimObj = row.getDynamicObject(dimKey);
                        if (customDimObj == null) {
                            continue;
                        }
                        dimensionIds.add(dimension.getId());
                    }
                    Collection<Dimension> dimensions = rowCustomDimMap.values();
                    if (dimensionIds.size() != dimensions.size()) {
                        Set<String> collect = dimensions.stream().filter(dimension -> !dimensionIds.contains(
                                dimension.getId())).map(BaseCache::getName).collect(Collectors.toSet());
                        errorInfo.put(billno, ResManager.loadResFormat(
                                "单据“%1”中的自定义属性“%2”未填写。",
                                "AdjustBillListPlugin_20_repair", "epm-eb-formplugin", billno,
                                org.apache.commons.lang3.StringUtils.join(collect, "，")));
                        continue l1;
                    }
                }
                // The literal "null" stands in the row string unless the form type is "2". For
                // type "2", an empty group number rejects the bill.
                String groupNum = "null";
                if (formType.equals("2")) {
                    groupNum = row.getString("groupnum");
                    if (groupNum.equals("")) {
                        errorInfo.put(billno, ResManager.loadResFormat("请填写单据“%1”的必录项调剂组号。",
                                "AdjustBillListPlugin_18_repair", "epm-eb-formplugin", billno));
                        continue l1;
                    }
                }
                // Without a ":" the whole ordersign is the key.
                String rowSign = row.getString("ordersign").split(":")[0];
                BigDecimal adjustData = row.getBigDecimal("adjustdata");
                BigDecimal budgetData = row.getBigDecimal("budgetdata");
                adjustData = row.getBigDecimal("adjustdata");
                BigDecimal finalData = row.getBigDecimal("finaldata");
                // For example, an expense row with P1, E1, A1 and budget 100, adjust 20, final 120
                // yields "P1|E1|A1|(null@100@20@120)".
                vals.add("(" + groupNum + "@" + budgetData.toString() + "@" + adjustData.toString() + "@" + finalData.toString() + ")");

                // 记录该行是否有调整数
                if (adjustData.compareTo(BigDecimal.ZERO) != 0) {
                    hasAdjust = true;
                }
                Object olaVal = markRowAdjData.get(rowSign);
                // Only a missing or false entry is overwritten, so once a group is true it stays
                // true.
                if (olaVal == null || olaVal.equals(false)) {
                    markRowAdjData.put(rowSign, hasAdjust);
                }

                rowDimStr = String.join("|", vals.toArray(new String[1]));
                entityDimStrs.add(rowDimStr);
            }
            // Example: rows "k1:a" (adjust 0) and "k1:b" (adjust 5) make k1 true, but a lone row
            // "k2:a" with adjust 0 leaves k2 false, and the bill is rejected.
            if (markRowAdjData.containsValue(false)) {
                // 不是所有行都有调整数
                errorInfo.put(billno, ResManager.loadResFormat("请填写必录项调整数。",
                        "AdjustBillListPlugin_19_repair", "epm-eb-formplugin", billno));
                continue;
            }
            // The errorInfo column starts null; getCheckInfoAndMoveBills reads it after the submit
            // rules have run.
            billInfos.addInfo(new Object[]{modelId, modelCube, billno, billId, headDimStr, entityDimStrs, null,formType});
        }
        return billInfos;
    }

    /**
     * Walks the list with an iterator, so the list passed in must support Iterator.remove.
     */
    private void getCheckInfoAndMoveBills(List<DynamicInfoCollection.InfoObject> infoList, Map<String, String> errorInfos ) {
        Iterator<DynamicInfoCollection.InfoObject> iterator = infoList.iterator();
        DynamicInfoCollection.InfoObject info;
        String billNum = null;
        Object errorInfo;
        while (iterator.hasNext()) {
            info = iterator.next();
            billNum = (String)info.getValueByPropName("billno");
            errorInfo = info.getValueByPropName("errorInfo");

            // Only non-empty error text counts; a null or empty errorInfo leaves the bill in
            // place.
            if (errorInfo != null && StringUtils.isNotEmpty(errorInfo.toString())) {
                // 填充返回值中单据的错误信息
                if (errorInfos != null) {
                    StringBuilder errorMessage = new StringBuilder(errorInfo.toString());
                    // 去掉末尾两个分隔字符
                    errorMessage.setLength(errorMessage.length() - 2);
                    errorInfos.put(billNum, ResManager.loadResFormat("单据（%1）%2",
                            "AdjustBillListPlugin_11_repair", "epm-eb-formplugin", billNum, errorMessage.toString()));
                }
                // 有错误的单据不进行后续处理
                iterator.remove();
            }

        }
    }


    /**
     * Checks write permission on every row of every given bill, with one checker built from the
     * source's current model and business model.
     */
    private void checkDimPerm(DynamicObject[] bills, List<DynamicInfoCollection.InfoObject> infoList, Map<String, String> errorInfos) {
        Long modelId = getModelId();
        // Numbers of the permission-controlled dimensions, used to pick and order the dimensions
        // in permControlDim below.
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        List<String> definedDim = new ArrayList<>(16);
        List<String> permControlDim = new ArrayList<>(16);
        List<Dimension> dimensionList ;
        // Expense and bg models use the full dimension list. Other models restrict it to the
        // business model, so the positions in definedDim match the bill's customdimN fields.
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = ModelCacheContext.getOrCreate(modelId).getDimensionList();
        } else {
            dimensionList = ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                // The position in definedDim plus one gives the customdimN field for that
                // dimension.
                definedDim.add(dimension.getNumber());
            }

            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }
        Set<String> billNos = new HashSet<>(16);
        Long userId = UserUtils.getUserId();

        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(
                modelId, this.getBizModelId(), permControlDim, userId, DimMembPermType.WRITE);

        for (DynamicObject bill : bills) {
            // 切换当前处理的单据
            getSource().setDynObj4Batch(bill);
            Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
            StringBuilder stringBuilder = new StringBuilder();

            for (String dim : permControlDim) {
                // DataType, ChangeType and Version come from the bill header and are shared by all
                // its rows. The header property key is the lowercased dimension number.
                if (SysDimensionEnum.DataType.getNumber().equals(dim) ||
                        SysDimensionEnum.ChangeType.getNumber().equals(dim) ||
                        SysDimensionEnum.Version.getNumber().equals(dim)) {

                    DynamicObject value = bill.getDynamicObject(dim.toLowerCase());
                    if (value != null) {
                        MemberItem memberItem = new MemberItem(true, value.getLong("id"));
                        memberItemMap.put(dim, memberItem);
                        stringBuilder.append(value.getString("number")).append(",");
                    }
                }
            }

            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("adjdetailentity");

            for (int row = 0; row < entryEntity.size(); row++) {
                DynamicObject dynamicObject = entryEntity.get(row);
                Map<String, MemberItem> entryMemberMap = new HashMap<>(permControlDim.size());
                entryMemberMap.putAll(memberItemMap);
                // Copies, so each row starts from the header members only.
                StringBuilder entryStringBuilder = new StringBuilder(stringBuilder);
                for (String dim : permControlDim) {
                    DynamicObject object = null;
                    // A number unknown to SysDimensionEnum is a custom dimension. System
                    // dimensions other than Entity, Account and Metric add no member for the row.
                    if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                        int index = definedDim.indexOf(dim) + 1;
                        object = dynamicObject.getDynamicObject("customdim" + index);

                    } else if (SysDimensionEnum.Entity.getNumber().equals(dim) ||
                            SysDimensionEnum.Account.getNumber().equals(dim) ||
                            SysDimensionEnum.Metric.getNumber().equals(dim)) {
                        object = dynamicObject.getDynamicObject(dim.toLowerCase());
                    }

                    if (object != null) {
                        MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                        entryMemberMap.put(dim, memberItem);
                        entryStringBuilder.append(object.getString("number")).append(",");
                    }
                }

                boolean check = permChecker.check(entryMemberMap);
                if (!check) {
                    String error = ResManager.loadResFormat("单据%1第%2分录维度组合%3无权。",
                            "BaseEbAdjustBillEditPlugin_48", "epm-eb-formplugin",
                            bill.getString("billno"), row + 1, entryStringBuilder.substring(0, entryStringBuilder.length() - 1));
                    // Keyed by bill number, so each later failing row replaces the message, and
                    // only the last unauthorised row of a bill is reported.
                    errorInfos.put(bill.getString("billno"), error);
                    billNos.add(bill.getString("billno"));
                }
            }
        }
        // Bills with any unauthorised row leave the info list.
        Iterator<DynamicInfoCollection.InfoObject> iterator = infoList.iterator();
        DynamicInfoCollection.InfoObject info;
        String billNum;
        while (iterator.hasNext()) {
            info = iterator.next();
            billNum = (String) info.getValueByPropName("billno");
            if (billNos.contains(billNum)) {
                iterator.remove();
            }
        }
    }

    /**
     * Does nothing for a blank message, a null entity, or a source that is not an
     * IBatchAdjustValidatorSource. When hasNumber is false, the message gets a "单据（number）" prefix
     * first.
     */
    private void processErrorMsg(boolean hasNumber, ExtendedDataEntity ede, String msg) {
        if (!StringUtils.isEmpty(msg) && ede != null) {
            if (getSource() instanceof IBatchAdjustValidatorSource) {
                if (hasNumber == false) {
                    msg = ResManager.loadResFormat("单据（%1）%2", "AdjustBillValidator_15",
                            "epm-eb-business", ede.getValue("billno"), msg);
                }
                ((IBatchAdjustValidatorSource) getSource()).addErrorMessage(ede, msg);
            }
        }
    }

    /**
     * Several messages go out as one, joined with CRLF.
     */
    private void processErrorMsg(boolean hasNumber, ExtendedDataEntity ede, List<String> msgs) {
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        processErrorMsg(hasNumber, ede, String.join("\r\n",msgs));
    }



    /***************************************** 前端逐条操作 *****************************************/

    public static AbstractAdjustValidator getInstance(@NotNull IAdjustValidatorSource source, @NotNull String operation) {
        // The source's form flag picks the subclass: expense form or overall.
        if (source.isEbForm()) {
            return new ExpenseBudgetAdjustValidator(source, operation);
        }
        return new OverallAdjustValidator(source, operation);
    }

    public Long getBizModelId() {
        // Returns 0 for the expense form or when no business model is set, read from the source's
        // current bill.
        if(getSource().isEbForm()){
            return 0L;
        }
        DynamicObject bizModel = (DynamicObject) getSource().getValue("bizmodel");
        return bizModel == null? 0L : bizModel.getLong("id");
    }

    protected Long getModelId() {
        // Returns 0 when no model is set, and the cache and permission lookups then receive 0.
        DynamicObject model = (DynamicObject) getSource().getValue("model");
        if(model != null){
            return model.getLong("id");
        }
        return 0L;
    }

    public String checkAdjustReason() {
        Object adjustreason = getSource().getValue("adjustreason");
        // String.valueOf turns a null value into "null", so only an empty string value produces
        // the message.
        if (StringUtils.isEmpty(String.valueOf(adjustreason))) {
            String msg = ResManager.loadKDString("请填写调整原因。","BaseEbAdjustBillEditPlugin_28", "epm-eb-formplugin",
                    new Object[0]);
            // Falls back to the property key if the resource lookup returns null.
            if (msg == null) {
                msg= "adjustreason";
            }
            return msg;
        }
        return null;
    }

    public String beforeCheck() {
        // The model check comes first; a missing model or business model returns before any row is
        // read.
        String msg = beforeCheckModel();
        if (msg != null) {
            return msg;
        }
        // 校验调整后数据的整数位长度
        DynamicObjectCollection entryRows = getSource().getEntryEntity("entryentity");
        if (!entryRows.isEmpty()) {
            int rowIndex = 1;
            for (DynamicObject row : entryRows) {
                // Checks adjfinaldata1 to adjfinaldata19 of each row. The integer part comes from
                // toString up to the first ".", and more than 13 characters fails. For example,
                // "-1234567890123.5" keeps "-1234567890123", which is 14 characters including the
                // sign, so it is rejected with the 1-based row index.
                for (int i = 1; i <= 19; i++) {
                    Object finalData = row.get("adjfinaldata" + i);
                    if (finalData != null) {
                        String finalDataStr = finalData.toString();
                        if (finalDataStr.contains(".")) {
                            finalDataStr = finalDataStr.substring(0, finalDataStr.indexOf("."));
                        }
                        if (finalDataStr.length() > 13) {
                            return ResManager.loadResFormat("第%1行整数长度超过13位。", "BaseEbAdjustBillEditPlugin_27",
                                    "epm-eb-formplugin", new Object[]{rowIndex});
                        }
                    }
                }
                rowIndex++;
            }
        }

        return null;
    }

    private String beforeCheckModel() {
        // Returns the first missing selection as a message, or null when the model and, for the
        // overall form, the business model are set.
        DynamicObject model = (DynamicObject) getSource().getValue("model");
        if (model == null) {
            return ResManager.loadKDString("请选择体系。", "BaseEbAdjustBillEditPlugin_49",
                    "epm-eb-formplugin", new Object[0]);
        }
        if (!getSource().isEbForm()) {
            // 总体预算必录业务模型
            DynamicObject busModel = (DynamicObject) getSource().getValue("bizmodel");
            if (busModel == null) {
                return ResManager.loadKDString("请选择业务模型。", "BaseEbAdjustBillEditPlugin_10",
                       "epm-eb-formplugin", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Same permission rule as the batch version, but on the source's "entryentity" with
     * "adj"-prefixed fields ("adjentity", "adjcustomdimN"). It passes each row's result to
     * setEnable for adjadjustdata1..20 and adjfinaldata1..20, and returns one message per failing
     * row, never null.
     */
    public List<String> checkDimPerm() {
        Long modelId = getModelId();
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        List<String> definedDim = new ArrayList<>(16);
        List<String> permControlDim = new ArrayList<>(16);

        List<Dimension> dimensionList ;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            // Reads the cache through the source rather than ModelCacheContext, unlike the batch
            // version.
            dimensionList = source.getModelCache(modelId).
                    getDimensionList();
        } else {
            dimensionList = source.getModelCache(modelId).getDimensionListByBusModel(getBizModelId());
        }

        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }

        Long userId = UserUtils.getUserId();

        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, this.getBizModelId(), permControlDim, userId,
                DimMembPermType.WRITE);
        Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
        StringBuilder stringBuilder = new StringBuilder();
        for (String dim : permControlDim) {
            if (SysDimensionEnum.DataType.getNumber().equals(dim) ||
                    SysDimensionEnum.ChangeType.getNumber().equals(dim) ||
                    SysDimensionEnum.Version.getNumber().equals(dim)) {

                Object value = getSource().getValue(dim.toLowerCase());
                if (value != null) {
                    MemberItem memberItem = new MemberItem(true, ((DynamicObject) value).getLong("id"));
                    memberItemMap.put(dim, memberItem);
                    stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                }
            }
        }

        DynamicObjectCollection entryEntity = getSource().getEntryEntity("entryentity");

        List<String> errorMsg = new ArrayList<>(entryEntity.size());

        for (int row = 0; row < entryEntity.size(); row++) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Map<String, MemberItem> entryMemberMap = new HashMap<>(permControlDim.size());
            entryMemberMap.putAll(memberItemMap);
            StringBuilder entryStringBuilder = new StringBuilder(stringBuilder);
            for (String dim : permControlDim) {
                DynamicObject object = null;
                // Custom dimension: the position in definedDim plus one picks the "adjcustomdimN"
                // field.
                if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                    int index = definedDim.indexOf(dim) + 1;
                    object = dynamicObject.getDynamicObject("adjcustomdim" + index);

                } else if (SysDimensionEnum.Entity.getNumber().equals(dim) ||
                        SysDimensionEnum.Account.getNumber().equals(dim) ||
                        SysDimensionEnum.Metric.getNumber().equals(dim)) {
                    object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                }

                if (object != null) {
                    MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                    entryMemberMap.put(dim, memberItem);
                    entryStringBuilder.append(object.getString("number")).append(",");
                }
            }

            boolean check = permChecker.check(entryMemberMap);
            // Columns 1 to 20 are enabled or disabled together with the row's permission result.
            for (int j = 1; j < 21; j++) {
                getSource().setEnable(check, row, "adjadjustdata" + j, "adjfinaldata" + j);
            }
            if (!check) {
                // 第%1分录维度组合%2无权。
                String error = ResManager.loadResFormat("第%1分录维度组合%2无权。",
                        "BaseEbAdjustBillEditPlugin_47", "epm-eb-formplugin",
                        row + 1, entryStringBuilder.substring(0, entryStringBuilder.length() - 1));
                errorMsg.add(error);
            }
        }

        return errorMsg;
    }

    public List<String> checkMustInput() {
        // The cached period count bounds which adjadjustdataN fields count as data for a row.
        int periodCount = getSource().getCachePeriodInfo().getValues().size();
        final DynamicInfoCollection customDims = getSource().getCustomDimsInfoCache();
        DynamicObjectCollection entryRows = getSource().getEntryEntity("entryentity");
        int rowNum = 1;
        StringBuilder errorInfo = new StringBuilder();
        List<String> errorList = new ArrayList<>(16);
        // No rows returns a single message at once.
        if (entryRows.isEmpty()) {
            errorList.add(ResManager.loadKDString("请填写明细分录。", "BaseEbAdjustBillEditPlugin_12",
                   "epm-eb-formplugin", new Object[0]));
            return errorList;
        } else {
            final EbAdjBillTypeEnum adjpst = EbAdjBillTypeEnum.adjpst;
            // The group number is required only when the form type equals the adjpst number.
            boolean needGroupNum = getSource().getFormType().equals(adjpst.getNumber());
            for (DynamicObject row : entryRows) {
                errorInfo.append(
                        ResManager.loadKDString("第", "BaseEbAdjustBillEditPlugin_13", "epm-eb-formplugin",
                                new Object[0])).
                        append(rowNum).
                        append(ResManager.loadKDString("行", "BaseEbAdjustBillEditPlugin_14",
                       "epm-eb-formplugin", new Object[0])).
                        append("[");

                // The subclass appends the row's dimension text after the "[" before any
                // missing-item labels.
                setErrorInfoForRowDim(row, errorInfo, customDims, rowNum-1);
                boolean hasData = false;
                // The row has data as soon as any period field up to periodCount is non-null and
                // non-zero.
                for (int i = 1; i <= periodCount; i++) {
                    Object val = row.get("adjadjustdata" + i);
                    if (val != null && BigDecimal.ZERO.compareTo((BigDecimal)val) != 0) {
                        hasData = true;
                        break;
                    }
                }
                if (!hasData) {
                    // The label depends on the type: the adjust type says 调整数, and every other
                    // type says 调剂数.
                    if (EbAdjBillTypeEnum.adjust.getNumber().equals(getSource().getFormType())) {
                        errorInfo.append(
                                ResManager.loadKDString("调整数、", "BaseEbAdjustBillEditPlugin_15",
                                        "epm-eb-formplugin", new Object[0]));
                    } else {
                        errorInfo.append(
                                ResManager.loadKDString("调剂数、", "BaseEbAdjustBillEditPlugin_16",
                                        "epm-eb-formplugin", new Object[0]));
                    }

                }
                if (needGroupNum) {
                    Object val = row.get("adjgroupnum");
                    if (val == null || "".equals(val)) {
                        errorInfo.append(ResManager.loadKDString("调剂组号、", "BaseEbAdjustBillEditPlugin_17",
                                "epm-eb-formplugin", new Object[0]));
                    }
                }

                // Each missing-item label ends with "、". When something follows the "[", the last
                // character becomes "]" and "未填" is appended. For example, "第2行[调整数、" becomes
                // "第2行[调整数]未填".
                if (errorInfo.charAt(errorInfo.length() - 1) != '[') {
                    // 有未填项时把末尾的分隔符换成 ] 并追加"未填"
                    errorInfo.setCharAt(errorInfo.length() - 1, ']');
                    errorInfo.append(
                            ResManager.loadKDString("未填", "BaseEbAdjustBillEditPlugin_18",
                            "epm-eb-formplugin", new Object[0]));
                    errorList.add(errorInfo.toString());
                }
                rowNum++;
                // The buffer is cleared so the next row starts empty.
                errorInfo.setLength(0);
            }
        }

        // Returns null rather than an empty list when every row is complete.
        if (errorList.isEmpty()) {
            return null;
        }
        return errorList;
    }

    public void checkOrgPerm(String entityNumber, String bizAppId) {
        // Skipped entirely when the source reports isCheckModel.
        if (getSource().isCheckModel()) {
            return;
        }
        Object company = getSource().getValue("company");
        long id = 0;
        if (company != null) {
            // Company id stays 0 when no company is set, and the permission check runs with 0.
            id = ((DynamicObject) company).getLong("id");
        }

        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);

        // 校验当前用户在单据公司上的权限
        int i = PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "DIM_ORG", id, bizAppId, entityNumber,
                "47156aff000000ac");
        // A result of 0 means the user lacks the permission on the company for the fixed
        // permission item id. That throws a KDBizException naming the entity display name and the
        // "新增" permission label.
        if (i == 0) {
            String permDesc = ResManager.loadKDString("新增", "EBPermission_7", "epm-eb-common");
            throw new KDBizException(ResManager.loadResFormat("无“%1”的“%2”权限，请联系管理员。",
                    "EBPermission_8", "epm-eb-common", met.getDisplayName(), permDesc));
        }
    }


    /**
     * Does nothing here; subclasses may override it.
     */
    public void singleValidate(Set<Integer> completedRows, String opType) {}



    //***************************************** static  个别上层纯函数, 抽象方法 *******************************

    /**
     * 将分录行的维度信息写入错误信息
     * @param row 分录行
     * @param errorInfo 错误信息
     * @param customDims 自定义维度信息
     * @param rowIndex 行索引
     */
    public abstract void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowIndex);

    public abstract boolean billHeadOver();

    /**
     * 调整单类型
     * @param source 调整单所处载体
     * @return 单据类型，未填写时默认为调整
     */
    public static final String getFormType(@NotNull IAdjustValidatorSource source) {
        // Null falls back to the adjust type's number. A non-String value would fail the cast.
        String formType = (String)source.getValue("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        return formType;
    }

    /**
     *  获取单据体对应的维度的属性名称数组
     * @param isEbForm 是否是费用预算调整单
     * @return key数组
     */
    public static final List<String> getEntityKeys(boolean isEbForm) {
        // Returns a new mutable list on each call. The expense form has 8 keys (Entity, Account,
        // customdim1..6); the overall form has 53 (Entity, Account, Metric, customdim1..50).
        if (isEbForm) {
            return new ArrayList<>(Arrays.asList("Entity", "Account", "customdim1", "customdim2", "customdim3",
                    "customdim4", "customdim5", "customdim6"));
        }
        return new ArrayList<>(Arrays.asList("Entity", "Account", "Metric",
                "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6",
                "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12", "customdim13", "customdim14", "customdim15",
                "customdim16", "customdim17", "customdim18", "customdim19", "customdim20",
                "customdim21", "customdim22", "customdim23", "customdim24", "customdim25", "customdim26", "customdim27", "customdim28", "customdim29",
                "customdim30", "customdim31", "customdim32", "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39",
                "customdim40", "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46", "customdim47", "customdim48", "customdim49",
                "customdim50"
        ));
    }

    /**
     * Returns a new array of nine keys on each call; only the first key differs, "period" for the
     * expense form and "budgetperiod" for the overall form.
     */
    public static final String[] getPeriodGroupKeys(boolean isEbForm) {
        if (isEbForm) {
            return new String[] {
                    "period",
                    "limitbalanceshow",
                    "limitbalance",
                    "budgetbalance",
                    "budgetdata",
                    "adjustdata",
                    "finaldata",
                    "adjexplain",
                    "beyond"
            };
        }
        return new String[] {
                "budgetperiod",
                    "limitbalanceshow",
                    "limitbalance",
                    "budgetbalance",
                    "budgetdata",
                    "adjustdata",
                    "finaldata",
                    "adjexplain",
                    "beyond"
        };
    }

}
