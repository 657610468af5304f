/*
 * Turns stored integration scheme records into in-memory scheme objects and answers lookups about
 * schemes and dimension mappings. getDataIntegrationObjects loads records and passes each to
 * tranDataIntegrationObject, which picks a concrete class with newDataIntegrationByObject. It then
 * fills the common fields, then the type-specific fields (custom or output mappings, GL mapping
 * groups parsed from JSON, BCM source orgs and mappings), then the value ranges, and last pads the
 * ranges of output schemes. dealDataSetChangDim uses the model cache to add default mapping rows
 * for dataset dimensions that no row targets yet. The remaining methods query the "eb_integration"
 * and "eb_integration_map" records directly, and one shared instance is reached through
 * getInstance.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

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
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.DataIntegrationOut;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields of its own. The private constructor and the holder class make getInstance the
 * only way to obtain an instance.
 */
public class DataIntegrationQueryService {

    // 获得维度映射关联的集成方案id
    public Map<Long, Set<Long>> getDimMappingRelInterScheme(Long appId, Collection<Long> cusDimMappingIds) {
        // 传入维度映射为自定义维度或合并维度时，返回关联的集成方案id
        if (IDUtils.isEmptyLong(appId) || CollectionUtils.isEmpty(cusDimMappingIds)) {
            // A missing model id or an empty id collection returns an empty map at once, so
            // neither query runs.
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> dimMappingRelSchemeIds = new HashMap<>(16);
        // First pass: matches schemes of the model whose custom dimension map entries or BCM map
        // entries reference any of the given mapping ids. The query reads entry fields, so one
        // scheme can yield several rows; the per-mapping HashSet absorbs repeated scheme ids.
        QFilter qFilter = new QFilter("modelid", QCP.equals, appId);
        qFilter.and(new QFilter("dimmapentity.dimmembmap",QCP.in, cusDimMappingIds)
                .or("bcmdimmapentity.bcmdimmemmap",QCP.in, cusDimMappingIds));

        DynamicObjectCollection query = QueryServiceHelper.query("eb_integration", "id,dimmapentity.dimmembmap,bcmdimmapentity.bcmdimmemmap", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            // 维度映射对应的所有方案id最终由这个map返回
            for (DynamicObject object : query) {
                long id = object.getLong("id");
                long cusDimMapId = object.getLong("dimmapentity.dimmembmap");
                long bcmDimMapId = object.getLong("bcmdimmapentity.bcmdimmemmap");
                // The custom mapping id of a row is used when it is present; the BCM mapping id of
                // that row is used only when the custom one is empty.
                if (IDUtils.isNotEmptyLong(cusDimMapId)) {
                    Set<Long> schemeIds = dimMappingRelSchemeIds.computeIfAbsent(cusDimMapId, e -> new HashSet<>(16));
                    schemeIds.add(id);
                } else if (IDUtils.isNotEmptyLong(bcmDimMapId)){
                    Set<Long> schemeIds = dimMappingRelSchemeIds.computeIfAbsent(bcmDimMapId, e -> new HashSet<>(16));
                    schemeIds.add(id);
                }
            }
        }

        // 传入维度映射为总账维度时，返回关联的集成方案id
        QFilter glQFilter = new QFilter("modelid", QCP.equals, appId);
        glQFilter.and("schemetype", QCP.equals, IntegrationSchemeType.GL.getVal());
        DynamicObjectCollection glQuery = QueryServiceHelper.query("eb_integration", "id,dimmapscheme_entry.dimmemmapjson", glQFilter.toArray());
        if (CollectionUtils.isNotEmpty(glQuery)) {
            for (DynamicObject object : glQuery) {
                long interSchemeId = object.getLong("id");
                String dimMemMapJson = object.getString("dimmapscheme_entry.dimmemmapjson");
                // Entries with no mapping JSON are skipped before parsing.
                if (StringUtils.isEmpty(dimMemMapJson)) {
                    continue;
                }
                List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson, new TypeReference<List<DataIntegrationDimMap>>() {});
                for (DataIntegrationDimMap dataIntegrationDimMap : dimMapList) {
                    Long dimMapId = dataIntegrationDimMap.getDimmembmapid();
                    // Unlike the first pass, this check keeps only mapping ids that appear in the
                    // input collection.
                    if (IDUtils.isNotEmptyLong(dimMapId) && cusDimMappingIds.contains(dimMapId)) {
                        Set<Long> schemeIds = dimMappingRelSchemeIds.computeIfAbsent(dimMapId, e -> new HashSet<>(16));
                        schemeIds.add(interSchemeId);
                    }
                }
            }
        }
        return dimMappingRelSchemeIds;
    }

    // 根据对应的自定义维度映射，查找其所有方案的源维度字段
    public Map<Long, Set<String>> getCusDimMappingRelInterSchemeSourceField(Long modelId, Long dimMappingId) {
        // Either id missing gives an empty map without querying.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(dimMappingId)) {
            return new HashMap<>(0);
        }
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("dimmapentity.dimmembmap", QCP.equals, dimMappingId);
        // Returns one row per custom dimension map entry that uses this mapping, with its
        // comma-joined list of source fields.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_integration", "id, dimmapentity.dimsource", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, Set<String>> schemeToSourceFiled = new HashMap<>(query.size());
            for (DynamicObject object : query) {
                String sourceFiled = object.getString("dimmapentity.dimsource");
                if (StringUtils.isEmpty(sourceFiled)) {
                    continue;
                }
                // For example, ",amount,,qty" splits into "", "amount", "", "qty"; the empty
                // pieces are skipped, which leaves {amount, qty}.
                String[] split = sourceFiled.split(",");
                Set<String> fields = new HashSet<>(split.length);
                for (String s : split) {
                    if (StringUtils.isEmpty(s) || ",".equals(s)) {
                        continue;
                    }
                    fields.add(s);
                }
                // Schemes whose entries give no usable field are left out. When a scheme has
                // several matching rows, the set from the later row replaces the earlier one.
                if (fields.size()>0){
                    schemeToSourceFiled.put(object.getLong("id"), fields);
                }
            }
            return schemeToSourceFiled;
        }
        return new HashMap<>(0);
    }

    /**
     * Loads full records of the entity tied to the given integration type and converts each one.
     * Records whose type and scheme type match no class are dropped, so the list can be shorter
     * than schemeIds. isUseOfExecute is passed on so that source fields are normalised for
     * execution.
     */
    public List<AbstractDataIntegration> getDataIntegrationObjects(DataIntegrationType type, Collection<Long> schemeIds, boolean isUseOfExecute){
        // schemeIds must not be null, because toArray is called on it directly.
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeIds.toArray(), MetadataServiceHelper.getDataEntityType(type.getEntityName()));
        // No loaded records yields an empty list rather than null.
        if (load==null || load.length==0){
            return new ArrayList<>(0);
        }

        List<AbstractDataIntegration> dataIntegrations = new ArrayList<>(load.length);
        for (DynamicObject object : load) {
            AbstractDataIntegration dataIntegration = tranDataIntegrationObject(object,isUseOfExecute);
            if (dataIntegration !=null){
                dataIntegrations.add(dataIntegration);
            }
        }
        return dataIntegrations;
    }

    /**
     * Returns null when newDataIntegrationByObject knows no class for the record. Otherwise the
     * steps run in a fixed order: base info, then type-specific info, then value ranges, then
     * range padding.
     */
    public AbstractDataIntegration tranDataIntegrationObject(DynamicObject object,boolean isUseOfExecute){
        // 按方案类型创建集成方案对象
        AbstractDataIntegration dataIntegration = newDataIntegrationByObject(object);
        if (dataIntegration ==null){
            return null;
        }
        dataIntegration.setObject(object);
        // The model cache comes from each record's own model id, so schemes from different models
        // each use their own cache.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(object.getLong("modelid.id"));

        // 通用字段赋值
        setDataIntegrationSchemeBaseInfo(object,dataIntegration,modelCacheHelper);

        // Both of the first two branches call the same setCusDataIntegrationObjectInfo method, and
        // that method tells output and input apart by itself.
        if (dataIntegration instanceof DataIntegrationOut){
            setCusDataIntegrationObjectInfo((DataIntegrationOut) dataIntegration,object, modelCacheHelper,isUseOfExecute);
        } else if (dataIntegration instanceof DataIntegration){
            setCusDataIntegrationObjectInfo((DataIntegration) dataIntegration,object, modelCacheHelper,isUseOfExecute);
        } else if (dataIntegration instanceof GLDataIntegration){
            setGLDataIntegrationObjectInfo((GLDataIntegration) dataIntegration, object, modelCacheHelper);
        } else if (dataIntegration instanceof BcmDataIntegration) {
            setBCMDataIntegrationObjectInfo((BcmDataIntegration) dataIntegration, object, modelCacheHelper,isUseOfExecute);
        }

        // 值范围
        DynamicObjectCollection interRangeEntry = object.getDynamicObjectCollection("interangeentry");
        // Each value range entry becomes an IntegrationRange with its dimension number and value
        // type.
        for (DynamicObject range : interRangeEntry) {
            DataIntegrationGetValType getValType = DataIntegrationGetValType.getTypeByVal(range.getString("rangegetvalway"));
            String memRangeJson = range.getString("rangememrangejson");
            IntegrationRange integrationRange = new IntegrationRange();

            String rangeDimNum = range.getString("rangedimnum");
            integrationRange.setDimNumber(rangeDimNum);
            integrationRange.setGetValType(getValType);
            // Member conditions are parsed only when the value type is SCHEME and the JSON is
            // non-empty; any other range keeps no member list.
            if (getValType==DataIntegrationGetValType.SCHEME && StringUtils.isNotEmpty(memRangeJson)){
                List<MemberCondition> memberConditions = ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {});
                integrationRange.setRangeMembers(memberConditions);
            }
            dataIntegration.addIntegrationRanges(integrationRange);
        }

        // Runs last so that it can see the ranges already built from the entries.
        dealDataSetChangeDim(dataIntegration,modelCacheHelper);
        return dataIntegration;
    }

    /**
     * Only output schemes change. Each dimension of the scheme's dataset that has no range yet
     * gains a CONDITION range. For example, with dataset dimensions Entity, Account and Version
     * and ranges only for Entity and Account, a CONDITION range for Version is added. Input
     * schemes are returned unchanged.
     */
    protected void dealDataSetChangeDim(AbstractDataIntegration dataIntegration, IModelCacheHelper modelCacheHelper) {
        // 输出方案中数据集新增的维度，补充按条件取值的值范围
        Set<String> existInterRangeDims = dataIntegration.getIntegrationRanges().stream().map(IntegrationRange::getDimNumber).collect(Collectors.toSet());
        if (dataIntegration instanceof DataIntegrationOut){
            String[] dimensionNums = modelCacheHelper.getDimensionNums(dataIntegration.getDatasetid());
            for (String dimNum : dimensionNums) {
                if (!existInterRangeDims.contains(dimNum)){
                    IntegrationRange integrationRange = new IntegrationRange();
                    integrationRange.setDimNumber(dimNum);
                    integrationRange.setGetValType(DataIntegrationGetValType.CONDITION);
                    dataIntegration.addIntegrationRanges(integrationRange);
                }
            }
        }
    }

    /**
     * Copies identity, status, model, dataset and execute-scheme ids from the record onto the
     * scheme object.
     */
    private void setDataIntegrationSchemeBaseInfo(DynamicObject object, AbstractDataIntegration dataIntegration,IModelCacheHelper modelCacheHelper) {
        long dataSetId = object.getLong("datasetid.id");
        long bizModelId = object.getLong("bizmodel.id");
        // When the record names no business model, it is derived from the dataset through the
        // model cache.
        if (IDUtils.isEmptyLong(bizModelId)){
            bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        }
        // 通用字段赋值
        dataIntegration.setIntegrationType(DataIntegrationType.getTypeByVal(object.getString("type")));
        dataIntegration.setId(object.getLong("id"));
        dataIntegration.setNumber(object.getString("number"));
        dataIntegration.setName(object.getString("name"));
        dataIntegration.setStatus(object.getBoolean("status"));
        dataIntegration.setModelid(object.getLong("modelid.id"));
        dataIntegration.setDatasetid(dataSetId);
        dataIntegration.setBizModelId(bizModelId);
        dataIntegration.setExecuteSchemeId (object.getLong("executescheme.id"));
    }

    /**
     * Reads the source model, org view and org members of a BCM scheme, then puts all mapping rows
     * into one group and pads that group with the dataset dimensions that no row targets.
     */
    private void setBCMDataIntegrationObjectInfo(BcmDataIntegration dataIntegration, DynamicObject object
            , IModelCacheHelper modelCacheHelper, boolean isUseOfExecute) {
        DynamicObjectCollection sourceOrgMembers = object.getDynamicObjectCollection("srcrangememrecord");
        DynamicObjectCollection dimMapEntry = object.getDynamicObjectCollection("bcmdimmapentity");

        dataIntegration.setSrcModelId(object.getLong("srcmodel.id"));
        dataIntegration.setSrcOrgViewId(object.getLong("srcorgview.id"));
        for (DynamicObject sourceOrgMember : sourceOrgMembers) {
            DynamicObject orgMem = sourceOrgMember.getDynamicObject("fbasedataid");
            // Org entries whose base data reference is empty are skipped.
            if (orgMem ==null){
                continue;
            }
            dataIntegration.addSrcRangeMember(new SimpleObject(orgMem.getLong("id"),null,orgMem.getString("number")));
        }

        IntegrationDimMapGroup dimMapGroup = new IntegrationDimMapGroup();
        dataIntegration.addDimMapGroup(dimMapGroup);
        for (DynamicObject dynamicObject : dimMapEntry) {
            DataIntegrationDimMap dataIntegrationDimMap = new DataIntegrationDimMap();
            dimMapGroup.addMemberMap(dataIntegrationDimMap);

            String sourceNumber = dynamicObject.getString("bcmdimsourcenumber");
            // Only when the scheme is built for execution, a "Year-Period" source is read as
            // "Year"; in any other case the stored number is kept.
            if (isUseOfExecute && "Year-Period".equals(sourceNumber)){
                sourceNumber ="Year";
            }
            dataIntegrationDimMap.setDimsource(sourceNumber);
            dataIntegrationDimMap.setSourceFixVal(dynamicObject.getString("bcmpointsourcemem"));
            dataIntegrationDimMap.setDimtarget(dynamicObject.getString("bcmdimtarnumber"));
            dataIntegrationDimMap.setDimmembmapid(dynamicObject.getLong("bcmdimmemmap.id"));
            dataIntegrationDimMap.setDimmembnum(dynamicObject.getString("bcmpointtarmem"));
        }
        // Padding runs after every stored row has been added, so stored targets are not
        // duplicated.
        dealDataSetChangDim(modelCacheHelper, dataIntegration, dimMapGroup);
    }

    // 总账集成方案
    private void setGLDataIntegrationObjectInfo(GLDataIntegration dataIntegration, DynamicObject object,IModelCacheHelper modelCacheHelper) {
        // GL schemes read the data-fetch type, calculation model and view, account table, book
        // type, period type and currency, plus the calculation org members.
        DataIntegrationGetDataType getDataType = DataIntegrationGetDataType.getEnum(object.getString("getdatatype"));
        long calModelId= object.getLong("calculatemodel.id");
        long calViewId = object.getLong("calculateview.id");

        DynamicObjectCollection calOrgs = object.getDynamicObjectCollection("calculateorgmem");

        long accountTable = object.getLong("accounttable.id");
        long accountBookType = object.getLong("accountbooktype.id");
        long calPeriodType = object.getLong("calculateperiodtype.id");
        String currencyIdStr = object.getString("currency");

        DynamicObjectCollection dimMapSchemes = object.getDynamicObjectCollection("dimmapscheme_entry");

        dataIntegration.setGetDataType(getDataType);
        dataIntegration.setCalculateModel(calModelId);
        dataIntegration.setCalculateView(calViewId);
        dataIntegration.setIncludeCEPL(object.getBoolean("includecepl"));

        for (DynamicObject calOrg : calOrgs) {
            DynamicObject calMember = calOrg.getDynamicObject("fbasedataid");
            // Org entries with no base data are skipped.
            if (calMember == null){
                continue;
            }
            dataIntegration.addCalculateOrgMembers(new SimpleObject(calMember.getLong("id"),null,calMember.getString("number")));
        }

        dataIntegration.setAccountTable(accountTable);
        dataIntegration.setAccountBookType(accountBookType);
        dataIntegration.setCalculatePeriodType(calPeriodType);
        dataIntegration.setCurrencyIdStr(currencyIdStr);

        // Each mapping-scheme entry becomes its own group with title, level, optional conditions
        // and member maps, all parsed from that entry's JSON.
        for (DynamicObject dimMapScheme : dimMapSchemes) {
            IntegrationDimMapGroup dimMapGroup = new IntegrationDimMapGroup();
            dimMapGroup.setTitle(dimMapScheme.getString("mapschemetitle"));
            dimMapGroup.setLevel(dimMapScheme.getInt("mapschemelevel"));

            String conditionJson = dimMapScheme.getString("dimmapconditionjson");
            if (StringUtils.isNotEmpty(conditionJson)){
                List<GLMapCondition> mapConditions = ObjectSerialUtil.parseObject(conditionJson, new TypeReference<List<GLMapCondition>>() {});
                dimMapGroup.setCondition(mapConditions);
            }
            String dimMapJson = dimMapScheme.getString("dimmemmapjson");
            if (StringUtils.isNotEmpty(dimMapJson)){
                List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMapJson, new TypeReference<List<DataIntegrationDimMap>>() {});
                dimMapGroup.setMemberMaps(dimMapList);
                // 处理数据集变化维度导致的问题
                dealDataSetChangDim(modelCacheHelper, dataIntegration, dimMapGroup);
            }
            dataIntegration.addDimMapGroup(dimMapGroup);
        }
    }

    // 自定义的集成方案
    private void setCusDataIntegrationObjectInfo(DataIntegration dataIntegration, DynamicObject object,IModelCacheHelper modelCacheHelper,boolean isUseOfExecute) {
        // Fills the custom or output fields: source and target objects and systems, table name and
        // trigger. Then one group is built from the dimension map entries.
        dataIntegration.setSrcsinglemetric(object.getString("srcsinglemetric"));
        dataIntegration.setSourceobjId(object.getLong("sourceobj.id"));
        dataIntegration.setTargetobjId(object.getLong("targetobj.id"));
        dataIntegration.setTargetsysId(object.getLong("targetsys.id"));
        dataIntegration.setSourcesysId(object.getLong("sourcesys.id"));
        dataIntegration.setTableName(object.getString("tablename"));
        dataIntegration.setTriggerid(object.getLong("triggerid.id"));
        // 获取自定义的维度映射

        DynamicObjectCollection dimMapEntry = object.getDynamicObjectCollection("dimmapentity");
        IntegrationDimMapGroup group = new IntegrationDimMapGroup();
        dataIntegration.addDimMapGroup(group);

        for (DynamicObject dynamicObject : dimMapEntry) {
            DataIntegrationDimMap integrationDimMap = new DataIntegrationDimMap();
            group.addMemberMap(integrationDimMap);

            // Output rows take the source field, its name and a fixed member. useSourceFieldName
            // is true only when dimattr equals "name".
            if (dataIntegration instanceof DataIntegrationOut) {
                integrationDimMap.setDimsource(dynamicObject.getString("dimsource"));
                integrationDimMap.setDimsourcename(dynamicObject.getString("dimsourcename"));
                integrationDimMap.setDimmember(dynamicObject.getString("fixedmember"));
                integrationDimMap.setUseSourceFieldName("name".equals(dynamicObject.getString("dimattr")));
            }else {
                String dimSource = dynamicObject.getString("dimsource");
                // When the scheme is built for execution, one leading comma and one trailing comma
                // are removed from the input source field. For example, ",amount," becomes
                // "amount" and ",a,b," becomes "a,b"; otherwise the stored text is kept.
                if (isUseOfExecute && StringUtils.isNotEmpty(dimSource)){
                    dimSource = dimSource.startsWith(",") ? dimSource.substring(1):dimSource;
                    dimSource = dimSource.endsWith(",") ? dimSource.substring(0,dimSource.length()-1):dimSource;
                }
                integrationDimMap.setDimsource(dimSource);
                integrationDimMap.setDimmember(dynamicObject.getString("dimmember"));
            }

            integrationDimMap.setDimtarget(dynamicObject.getString("dimtarget"));

            integrationDimMap.setDimtargetname(dynamicObject.getString("dimtargetname"));
            integrationDimMap.setDimmembmapid(dynamicObject.getLong("dimmembmap.id"));
            integrationDimMap.setDimmembnum(dynamicObject.getString("dimmembnum"));
        }
        // Output schemes read their primary key field and EAS settings, and their rows are not
        // padded here. Their missing dimensions are covered by ranges in dealDataSetChangeDim
        // instead.
        if (dataIntegration instanceof DataIntegrationOut) {
            DataIntegrationOut outObject = (DataIntegrationOut) dataIntegration;
            outObject.setMainPkField(object.getString("pkfield"));
            outObject.setEasModelNumber(object.getString("easmodel"));
            outObject.setEasEditStatus(object.getString("easeditstatus"));
        } else {
            // Input schemes read the source metric type and the metric maps, then pad the group
            // with the dataset dimensions.
            dataIntegration.setSrcmetrictype(object.getString("srcmetrictype"));
            DynamicObjectCollection metricEntity = object.getDynamicObjectCollection("metricmapentity");
            for (DynamicObject dynamicObject : metricEntity) {
                DataIntegrationMetricMap metricMap = DataIntegrationMetricMap.of(dynamicObject);
                dataIntegration.addMetMapList(metricMap);
            }

            // 处理数据集变化维度导致的问题
            dealDataSetChangDim(modelCacheHelper, dataIntegration, group);
        }
    }

    /**
     * Adds one row to the group for each dataset dimension whose number no existing row targets.
     * The new row defaults its member to that dimension's none member. For example, with targets
     * {Entity, Account} and dataset dimensions Entity, Account and Currency, a Currency row is
     * added. An empty group is left as it is.
     */
    private void dealDataSetChangDim(IModelCacheHelper modelCacheHelper, AbstractDataIntegration dataIntegration, IntegrationDimMapGroup group) {
        List<DataIntegrationDimMap> memberMapList = group.getMemberMaps();
        if (CollectionUtils.isEmpty(memberMapList)){
            return;
        }
        Long dataSetId = dataIntegration.getDatasetid();
        DataIntegrationType type = dataIntegration.getIntegrationType();
        // Taken from the rows present before padding; the rows added below do not change this set.
        Set<String> existDimNums = memberMapList.stream().map(DataIntegrationDimMap::getDimtarget).collect(Collectors.toSet());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        for (Dimension dimension : dimensionList) {
            if (existDimNums.contains(dimension.getNumber())){
                continue;
            }
            // 源系统的指标为多个时，去掉指标维度，因为这种情况下不设置指标维度的成员映射关系
            if (type==DataIntegrationType.INPUT && dataIntegration instanceof DataIntegration){
                String metricType = ((DataIntegration)dataIntegration).getSrcmetrictype();
                if ("mutiple".equals(metricType) && "Metric".equals(dimension.getNumber())){
                    continue;
                }
            }
            DataIntegrationDimMap integrationDimMap = new DataIntegrationDimMap();
            group.addMemberMap(integrationDimMap);
            integrationDimMap.setDimtarget(dimension.getNumber());
            integrationDimMap.setDimtargetname(dimension.getName());
            Member member = dimension.getMember(0L, dimension.getNoneNumber());
            // If no none member is found, the added row carries only the target number and name.
            if (member != null){
                integrationDimMap.setDimmember(member.getName());
                integrationDimMap.setDimmembnum(member.getNumber());
            }
        }
    }

    /**
     * INPUT records are split by scheme type into CUSTOM, GL and BCM; OUTPUT always gives
     * DataIntegrationOut. Any other combination, such as an unknown type or an INPUT record
     * without a known scheme type, returns null, and callers skip it.
     */
    public AbstractDataIntegration newDataIntegrationByObject(DynamicObject object){
        DataIntegrationType type = DataIntegrationType.getTypeByVal(object.getString("type"));
        if (type == DataIntegrationType.INPUT){
            IntegrationSchemeType schemeType = IntegrationSchemeType.getTypeByVal(object.getString("schemetype"));
            if (schemeType == IntegrationSchemeType.CUSTOM){
                return new DataIntegration();
            } else if (schemeType == IntegrationSchemeType.GL){
                return new GLDataIntegration();
            } else if (schemeType == IntegrationSchemeType.BCM){
                return new BcmDataIntegration();
            }
        } else if (type == DataIntegrationType.OUTPUT){
            return new DataIntegrationOut();
        }
        return null;
    }

    /**
     * Adds the number and name of every scheme in the model to the sets the caller passes in; both
     * sets must be non-null and modifiable. Nothing is returned, and the sets are not cleared
     * first.
     */
    public void getExistSchemeNamesOrNumbers(Long modelId, Set<String> names, Set<String> numbers){
        DynamicObjectCollection query = QueryServiceHelper.query("eb_integration", "number,name",
                new QFilter("modelid", QCP.equals, modelId).toArray());
        if (CollectionUtils.isNotEmpty(query)){
            for (DynamicObject object : query) {
                numbers.add(object.getString("number"));
                names.add(object.getString("name"));
            }
        }
    }

    /**
     * Queries the GL dimension form for rows with value type other than "3" and a non-null name.
     * It maps each row to a SimpleObject of id, name and number, or returns an empty list when
     * none match.
     */
    public List<SimpleObject> getCalDimensions() {
        QFilter qFilter = new QFilter("valuetype","!=","3");
        qFilter.and("name","is not null","");
        DynamicObjectCollection calDimensions = QueryServiceHelper.query(GlBizFieldType.DIMENSION.getFieldFormKey(), "id, number,name", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(calDimensions)){
            List<SimpleObject> simpleObjectList = new ArrayList<>(calDimensions.size());
            for (DynamicObject calDimension : calDimensions) {
                simpleObjectList.add(new SimpleObject(calDimension.getLong("id"),calDimension.getString("name"),calDimension.getString("number")));
            }
            return simpleObjectList;
        }
        return new ArrayList<>(0);
    }

    /**
     * Leaves the parameter unchanged when the view id is empty or no view schema record has that
     * id. Otherwise it sets orgFuncId and the view scheme number as custom parameters for the org
     * selection form.
     */
    public void setViewNumberParamBeforeSelCalOrg(FormShowParameter showParameter, Long calViewId) {
        if (IDUtils.isEmptyLong(calViewId)){
            return;
        }
        DynamicObject query = QueryServiceHelper.queryOne("bos_org_viewschema", "number", new QFilter("id", QCP.equals, calViewId).toArray());
        if (query!=null){
            showParameter.setCustomParam("orgFuncId", "10");
            showParameter.setCustomParam("orgViewSchemeNumber", query.getString("number"));
        }
    }

    /**
     * All mapping ids are merged so that one query covers them; the keys of the input map are not
     * read. Each mapping's targetsysinfo JSON gives a dimension id and a view id, and view ids are
     * grouped by the dimension number from the cache. For example, mappings {dim 5, view 11} and
     * {dim 5, view 12} give {number of dimension 5 -> {11, 12}}.
     */
    public Map<String, Set<Long>> getDimMappingView(Map<String, Set<Long>> dimToDimMappingIdMap, IModelCacheHelper modelCacheHelper){
        // 所有的维度映射放到一起，一次性获取其对应的组织视图
        Set<Long> dimMappingIds = new HashSet<>(16);
        dimToDimMappingIdMap.values().forEach(dimMappingIds::addAll);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_integration_map", "targetsysinfo", new QFilter[]{new QFilter("id", QCP.in, dimMappingIds)});
        if (query==null){
            return new HashMap<>(0);
        }
        Map<String, Set<Long>> dimMappingViewMap = new HashMap<>(16);
        for (DynamicObject object : query) {
            String info = object.getString("targetsysinfo");
            if (StringUtils.isNotEmpty(info)){
                Map<String, Object> map = JSON.parseObject(info, Map.class);
                Long dimId = IDUtils.toLong(map.get("dim"));
                Long viewId = IDUtils.toLong(map.get("view"));
                // Mappings without a dimension id or a view id add nothing.
                if (IDUtils.isNotEmptyLong(dimId) && IDUtils.isNotEmptyLong(viewId)){
                    Set<Long> viewIds = dimMappingViewMap.computeIfAbsent(modelCacheHelper.getDimension(dimId).getNumber(), e -> new HashSet<>(16));
                    viewIds.add(viewId);
                }
            }
        }
        return dimMappingViewMap;
    }

    /**
     * Reads the "view" id from the targetsysinfo JSON of one mapping. It returns 0L when the
     * record is missing, the JSON is empty or the view id is empty.
     */
    public Long getDimMappingViewId(Long dimMappingId) {
        DynamicObject query = QueryServiceHelper.queryOne("eb_integration_map", "targetsysinfo", new QFilter[]{new QFilter("id", QCP.equals, dimMappingId)});
        if (query!=null){
            String info = query.getString("targetsysinfo");
            if (StringUtils.isNotEmpty(info)){
                Map<String, Object> map = JSON.parseObject(info, Map.class);
                Long viewId = IDUtils.toLong(map.get("view"));
                if (IDUtils.isNotEmptyLong(viewId)){
                    return viewId;
                }
            }
        }
        return 0L;
    }

    /**
     * The JVM initialises this holder class once, on the first call to getInstance, which creates
     * the single instance lazily.
     */
    private static class InnerClass {
        private static DataIntegrationQueryService instance = new DataIntegrationQueryService();
    }

    public static DataIntegrationQueryService getInstance() {
        return DataIntegrationQueryService.InnerClass.instance;
    }

    /**
     * Private so that callers go through getInstance.
     */
    private DataIntegrationQueryService() {}
}
