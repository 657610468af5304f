/*
 * Runs the shared import of report variables into a target model and business model. init must
 * come first: it fixes the target, the variable type and whether existing objects with the same
 * number are overwritten, and it resets the column setup. importData registers the exported
 * id-to-number maps in the import context, lets the subclass check each row and build objects
 * through selObj2Save, then saves the updated and new objects and rewrites their reference
 * records. The new, updated and reference lists live on the instance and are filled through
 * selObj2Save and addQuote.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析报告变量导入的公共流程：init 指定目标体系、业务模型、变量类型与是否覆盖同编码的对象；
 * importData 先交给子类 selectData 逐行校验并通过 selObj2Save 生成要保存的对象，
 * 再把新建、覆盖的对象与引用关系一并保存。校验不通过的行记入 getErrorLogs，不保存。
 */
public abstract class ARptVarImportHandler {

    /**
     * Never null, because the setter replaces null with an empty context, so importData can always
     * register index entries.
     */
    private VarImportContext importContext = new VarImportContext();

    private Long modelId;

    private Long bizModelId;

    private VariableTypeEnum varType;

    private boolean replace;

    private IModelCacheHelper modelCacheHelper;

    /**
     * Built lazily by getColConfig. init clears it so that a new variable type gets its own column
     * setup.
     */
    private BillColGroup colConfig;

    /**
     * Objects created by selObj2Save. They are passed to the save call after updateObjs.
     */
    private final List<DynamicObject> newObjs = new LinkedList<>();

    /**
     * Existing target objects overwritten by selObj2Save. Their ids also decide which old
     * reference records are deleted after saving.
     */
    private final List<DynamicObject> updateObjs = new LinkedList<>();

    /**
     * Reference records filled by addQuote. They are saved after the objects.
     */
    private final List<MemberQuoteDao> memberQuoteList = new LinkedList<>();

    /**
     * Messages from addRowErrorLog, exposed read-only by getErrorLogs.
     */
    private final List<String> errorLogs = new ArrayList<>(16);

    /**
     * 目标体系、业务模型、变量类型，replace 为 true 时覆盖目标业务模型下同编码的对象，否则跳过并记错误
     */
    public void init(Long modelId, Long bizModelId, VariableTypeEnum varType, boolean replace) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.varType = varType;
        this.replace = replace;
        // Cached data of the target model, for subclasses that resolve dimensions and members.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        this.colConfig = null;
    }

    /**
     * 导入：校验并生成对象后保存对象与引用关系；返回保存的对象数
     */
    public int importData(List<Map<String, Object>> allRowData) {
        // Null or empty input saves nothing and never calls the subclass hook.
        if (allRowData == null || allRowData.isEmpty()) {
            return 0;
        }
        // 条件、排序引用的指标以源 id 导出，另带 refcombinations（源 id -> 编码）：登记为导入索引
        for (Map<String, Object> rowData : allRowData) {
            Object refs = rowData.get(ConditionExportHandler.REF_COMBINATIONS);
            // Keys are parsed with Long.valueOf because export writes them as strings. For
            // example, "1001" mapped to "ZB01" becomes the entry 1001 -> ZB01 in the Combination
            // index. A non-numeric key throws NumberFormatException.
            if (refs instanceof Map) {
                ((Map<?, ?>) refs).forEach((id, number) -> importContext.getIndexNumberMap(VariableTypeEnum.Combination.getMetadata())
                        .put(Long.valueOf(id.toString()), String.valueOf(number)));
            }
        }
        // Must run after the index is registered, since the subclass resolves source ids against
        // it.
        selectData(allRowData);
        List<DynamicObject> toSave = new ArrayList<>(newObjs.size() + updateObjs.size());
        // Updated objects are placed before new ones in the single save call.
        toSave.addAll(updateObjs);
        toSave.addAll(newObjs);
        // When every row was rejected or skipped, nothing is saved, not even collected reference
        // records.
        if (toSave.isEmpty()) {
            return 0;
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        // Deletes, by resource id, the DimGroup reference records of overwritten objects. This
        // happens after the objects are saved and before memberQuoteList, which holds the records
        // built in this import, is saved.
        if (!updateObjs.isEmpty()) {
            Set<Long> updateIds = new HashSet<>(updateObjs.size());
            updateObjs.forEach(obj -> updateIds.add(obj.getLong("id")));
            MemberQuote.get().delete(MemberQuoteResourceEnum.DimGroup.getType(), updateIds);
        }
        if (!memberQuoteList.isEmpty()) {
            MemberQuote.get().save(memberQuoteList);
        }
        // Counts saved objects, not input rows, so rejected rows lower the result.
        return toSave.size();
    }

    /**
     * 子类逐行校验数据，通过的行用 selObj2Save 生成对象，不通过的用 addRowErrorLog 记录
     */
    protected abstract void selectData(List<Map<String, Object>> allRowData);

    public VarImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(VarImportContext importContext) {
        // Null resets to an empty context instead of being stored.
        this.importContext = importContext == null ? new VarImportContext() : importContext;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public VariableTypeEnum getVarType() {
        return varType;
    }

    public boolean isReplace() {
        return replace;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * 变量实体的导入列配置
     */
    public BillColGroup getColConfig() {
        // Built once after each init and then reused. It needs init to have set varType, because
        // the form key comes from varType.getMetadata().
        if (colConfig == null) {
            String formKey = varType.getMetadata();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formKey);
            colConfig = BillImpExpUtils.getColConfig(formKey, entityType, true);
        }
        return colConfig;
    }

    public List<DynamicObject> getNewObjs() {
        return newObjs;
    }

    public List<DynamicObject> getUpdateObjs() {
        return updateObjs;
    }

    public List<MemberQuoteDao> getMemberQuoteList() {
        return memberQuoteList;
    }

    public List<String> getErrorLogs() {
        // A read-only view: callers cannot add to it, but it shows messages added later.
        return Collections.unmodifiableList(errorLogs);
    }

    protected void addQuote(MemberQuoteDao quote) {
        memberQuoteList.add(quote);
    }

    public String getNumber(Map<String, Object> rowData) {
        Object number = rowData.get("number");
        // Trimmed. Null when the row has no number key or holds null there.
        return number == null ? null : number.toString().trim();
    }

    public String getName(Map<String, Object> rowData) {
        Object name = rowData.get("name");
        return name == null ? null : name.toString().trim();
    }

    /**
     * 记录一行的错误
     */
    public void addRowErrorLog(String number, String name, String message) {
        // A null number or name is shown as empty text in the message.
        errorLogs.add(ResManager.loadResFormat("编码%1（%2）：%3", "ARptVarImportHandler_0", "epm-eb-business",
                number == null ? "" : number, name == null ? "" : name, message));
    }

    /**
     * 编码、名称必填，编码不能含公式占位用的字符；不通过时记错误并返回 true
     */
    public boolean checkNumberAndName(String name, String number) {
        // Returns true on failure, not on success. The parameter order is name first, then number.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            addRowErrorLog(number, name, ResManager.loadKDString("编码和名称必填", "ARptVarImportHandler_1", "epm-eb-business"));
            return true;
        }
        // Any one of these characters rejects the number; for example, "A,B" and "X@1" both fail.
        if (StringUtils.containsAny(number, '@', '[', ']', '{', '}', ',')) {
            addRowErrorLog(number, name, ResManager.loadKDString("编码不能包含@[]{},等字符", "ARptVarImportHandler_2", "epm-eb-business"));
            return true;
        }
        return false;
    }

    /**
     * 目标业务模型已有同编码对象而不覆盖时，记错误并返回 true
     */
    public boolean checkRepObj(DynamicObject existObj, String number, String name) {
        // With replace on, an existing object passes this check and is later overwritten through
        // selObj2Save.
        if (existObj != null && !replace) {
            addRowErrorLog(number, name, ResManager.loadKDString("目标业务模型已存在相同编码的对象，未覆盖", "ARptVarImportHandler_3",
                    "epm-eb-business"));
            return true;
        }
        return false;
    }

    /**
     * 目标业务模型下这些编码的某类变量：编码 -> 对象
     */
    public Map<String, DynamicObject> getRefValObjs(VariableTypeEnum type, Set<String> numbers) {
        // Always limited to the target business model, whatever the variable type.
        return loadByNumbers(type.getMetadata(), numbers, true, null);
    }

    /**
     * 引用的对象：实体标识 -> 编码 -> 对象（变量类型实体限于目标业务模型）
     */
    public Map<String, Map<String, DynamicObject>> getAllRefObject(Map<String, Set<String>> refDataNumbers) {
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(refDataNumbers.size());
        // Variable entities other than Parameter are limited to the target business model. Other
        // entities are limited only to the target model.
        refDataNumbers.forEach((entityKey, numbers) -> result.put(entityKey, loadByNumbers(entityKey, numbers, isVarEntity(entityKey), null)));
        return result;
    }

    /**
     * 引用的对象：实体标识 -> 维度编码（空串表示不分维度）-> 编码 -> 对象
     */
    public Map<String, Map<String, Map<String, DynamicObject>>> getAllRefObj(Map<String, Map<String, Set<String>>> refData) {
        Map<String, Map<String, Map<String, DynamicObject>>> result = new HashMap<>(refData.size());
        refData.forEach((entityKey, dimNumbers) -> {
            Map<String, Map<String, DynamicObject>> byDim = new HashMap<>(dimNumbers.size());
            // A null or empty dimension key loads without a dimension filter. For example, the key
            // "" with numbers {"A"} matches A in any dimension of the model.
            dimNumbers.forEach((dimNumber, numbers) -> byDim.put(dimNumber,
                    loadByNumbers(entityKey, numbers, isVarEntity(entityKey), StringUtils.isEmpty(dimNumber) ? null : dimNumber)));
            result.put(entityKey, byDim);
        });
        return result;
    }

    /**
     * True only for the entity of a variable type other than Parameter. Parameter, and keys that
     * match no variable type, return false, so those lookups span the whole model.
     */
    private boolean isVarEntity(String entityKey) {
        for (VariableTypeEnum type : VariableTypeEnum.values()) {
            if (type.getMetadata().equals(entityKey)) {
                return type != VariableTypeEnum.Parameter;
            }
        }
        return false;
    }

    private Map<String, DynamicObject> loadByNumbers(String entityKey, Collection<String> numbers, boolean byBizModel, String dimNumber) {
        // Keyed by number. If several loaded objects share a number, the last one read wins, and
        // numbers with no match are absent.
        Map<String, DynamicObject> result = new LinkedHashMap<>(numbers == null ? 0 : numbers.size());
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(4);
        // The target model filter is applied on every lookup.
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("number", "in", numbers));
        if (byBizModel) {
            filters.add(new QFilter("bizmodel", "=", bizModelId));
        }
        if (dimNumber != null) {
            filters.add(new QFilter("dimension.number", "=", dimNumber));
        }
        // loadFromCache returns a map from primary key to object, and only its values are used.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(entityKey, filters.toArray(new QFilter[0]));
        for (DynamicObject obj : objs.values()) {
            result.put(obj.getString("number"), obj);
        }
        return result;
    }

    /**
     * 按列配置把一行数据写到对象上（已有对象时覆盖，否则新建），设置引用维度信息，并加入待保存列表。
     * 字段值不合法时记错误，对象不保存。
     */
    public DynamicObject selObj2Save(BillColGroup colConfig, Map<String, Object> rowData, DynamicObject existObj,
                                     RefDimStrInfo refDimNumsStr) {
        DynamicObject obj = existObj;
        boolean isNew = obj == null;
        // A new object gets a fresh global id before it is filled, so its id is fixed even if
        // filling later fails.
        if (isNew) {
            obj = BusinessDataServiceHelper.newDynamicObject(colConfig.getGroupKey());
            obj.set("id", GlobalIdUtil.genGlobalLongId());
        }
        // The model and business model are set to the target on existing objects as well.
        obj.set("model", modelId);
        obj.set("bizmodel", bizModelId);
        try {
            fillObj(colConfig, rowData, obj);
        } catch (KDBizException e) {
            addRowErrorLog(getNumber(rowData), getName(rowData), e.getMessage());
            return obj;
        }
        // Without reference info, the reference dimension fields keep whatever they held.
        if (refDimNumsStr != null) {
            obj.set("refparamdimnums", refDimNumsStr.getRefParamDims());
            obj.set("reffunctiondimnums", refDimNumsStr.getRefFunctionDims());
        }
        if (isNew) {
            newObjs.add(obj);
        } else if (!updateObjs.contains(obj)) {
            updateObjs.add(obj);
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private void fillObj(BillColGroup colGroup, Map<String, Object> rowData, DynamicObject obj) {
        // Only columns present in the row are written. Missing keys leave the object's current
        // value, which matters when overwriting.
        for (ExcelCol col : colGroup.getBaseCols().values()) {
            String key = col.getRealKey();
            if (rowData.containsKey(key)) {
                col.setVal(obj, rowData.get(key));
            }
        }
        for (BillColGroup childGroup : colGroup.getChildEntrys().values()) {
            Object rows = rowData.get(childGroup.getGroupKey());
            // A child group whose row value is not a list leaves the existing entries as they are.
            if (!(rows instanceof List)) {
                continue;
            }
            DynamicObjectCollection entries = obj.getDynamicObjectCollection(childGroup.getGroupKey());
            // A list, even an empty one, replaces every existing entry of that group.
            entries.clear();
            for (Object row : (List<Object>) rows) {
                if (row instanceof Map) {
                    // Recurses so that nested entry groups are filled the same way. Items that are
                    // not maps are skipped.
                    fillObj(childGroup, (Map<String, Object>) row, entries.addNew());
                }
            }
        }
    }
}
