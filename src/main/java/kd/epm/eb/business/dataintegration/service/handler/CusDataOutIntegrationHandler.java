/*
 * Exports cells from a model dataset either into a relational table or to an EAS facade service,
 * then fires an ISC data-copy trigger. init works out the target kind, builds the insert/update
 * SQL and column length limits, splits the OLAP query into organisation pages and truncates the
 * table named in "tablename". readData then runs one page per call and keeps only cells the user
 * may read. convertData maps each cell's members onto target fields. saveData writes that page,
 * and finish starts the trigger. init must run first because it fills subList, valueKey and the
 * SQL strings. allIdValMap lives for the whole run, so duplicate member keys from later pages
 * become updates rather than new rows.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.EasOutIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationOutService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run state on the handler instance, so one instance serves one integration run from
 * init to finish.
 */
public class CusDataOutIntegrationHandler extends DataIntegrationHandler {

    /**
     * 选择成员id和单值缓存
     */
    private Map<Long,String> allIdValMap = new HashMap<>(16);

    /**
     * Query pages built in init and consumed one per readData call, using the index kept in the
     * context; it is empty when any member filter matched nothing.
     */
    private List<QueryRequest> subList;

    //目标对象类型是否为SERVICE
    private boolean isEas;

    //插入及更新sql
    private String insertSqlStr;
    private String upSqlStr;

    //是当前允许数据输出到EAS，还是数据源
    private boolean toEas;

    /**
     * Number of the "targetsys" object, passed to the ISC callService call; set only on the toEas
     * path.
     */
    private String dsNumber;
    /**
     * Key of the value entry in each target map and suffix of its column ("f" + valueKey); it is
     * "value" on the toEas path and the configured "srcsinglemetric" otherwise.
     */
    private String valueKey;

    /**
     * Facade address handed to IscMetaSchemaService.callService together with easMethodParam.
     */
    private static final String service = "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:synBgData";

    /**
     * Target property name to the maximum length parsed from its data_type, read by
     * checkValLength; a field with no entry has no limit.
     */
    private Map<String, Integer> colLengthMap = new HashMap<>(16);

    /**
     * Arguments for the EAS call; init fills the scheme, form and audit entries, and toEas adds
     * "bgDatas" just before the call.
     */
    private Map<String, Object> easMethodParam = Maps.newHashMapWithExpectedSize(4);

    /**
     * Created lazily by getPermChecker on the first readData call and reused for later pages;
     * stays null when member permission filtering is off.
     */
    private DimMemberPermChecker permChecker;

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext cusContext = super.init(globalContext);
        final DataIntegration dataIntegration = getEasDataIntegration();
        final DynamicObject integrationObject = dataIntegration.getObject();

        final DynamicObject tarObj = integrationObject.getDynamicObject("targetobj");
        final String tarType = tarObj.getString("type");
        // For example, type "service" gives isEas true, while "TABLE" or "ENTITY" gives false.
        this.isEas = tarType.equalsIgnoreCase("SERVICE") ? Boolean.TRUE : Boolean.FALSE;

        String targetObjType = tarObj.getString("type");
        // Type "SERVICE" sets both flags true and "TABLE" sets both false; only other types make
        // them disagree.
        this.toEas = !"TABLE".equalsIgnoreCase(targetObjType) && !"ENTITY".equalsIgnoreCase(targetObjType);

        final IModelCacheHelper modelCache = getModelCacheHelper();

        Set<String> sourceDimNums = dataIntegration.getFirstDimMap().stream().map(DataIntegrationDimMap::getDimsource).collect(Collectors.toSet());
        int orgPageSize = CommonUtils.integraitonOrgPageSize(getModelId());

        // The EAS call arguments and its fixed value key are prepared only for the service path.
        if (toEas) {
            Boolean easeditstatus = integrationObject.getBoolean("easeditstatus");
            this.dsNumber = integrationObject.getDynamicObject("targetsys").getString("number");
            easMethodParam.put("bgSchemeNumber", integrationObject.getString("easmodel"));//EAS维度数据同步方案编码.
            // The form id is passed explicitly as null.
            easMethodParam.put("bgFormId", null);

            easMethodParam.put("isAuditData", easeditstatus);
            this.valueKey = "value";

        } else {
            // Table targets take the value column name from the configured single metric.
            this.valueKey = integrationObject.getString("srcsinglemetric");
        }

        // valueKey is already set at this point, which initSqlInfo needs because both SQL strings
        // embed it.
        final String tableName = integrationObject.getString("tablename");

        //准备sql
        initSqlInfo(tableName, dataIntegration, tarObj);


        Map<String, List<Member>> memberFilters = getMemberFilters();
        boolean hasEmptyDimFilter = false;//发现成员过滤条件的某个维度 筛选结果 为空了，那这个查询就没有数据
        // A null list leaves the dimension unfiltered; an empty list means no member passed, so
        // the whole query could return nothing.
        for (Map.Entry<String, List<Member>> entry : memberFilters.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isEmpty()) {
                hasEmptyDimFilter = true;
                log.info(getDataIntegration().getNumber()+"--empty dim filter:"+entry.getKey());
            }
        }
        if (hasEmptyDimFilter) {
            // With no pages, the first readData call skips the query and returns true at once.
            subList = new ArrayList<>(1);
        } else {
            // One select over the mapped source dimensions and filters is split into pages of at
            // most orgPageSize organisations.
            SelectCommandInfo queryInfo = DataIntegrationOutService.getInstance().getSciInfo(dataIntegration.getDatasetid(), sourceDimNums, memberFilters, modelCache);
            subList = PageUtil.getSelectCommandInfoPage(queryInfo, orgPageSize);
        }

        log.info("按组织分页pageSize:" + subList.size());

        //清空旧数据
        DB.execute(DBRoute.of("epm"), "truncate table " + tableName);


        // The returned context carries the page index, the source cells and the target rows
        // between the later calls.
        return new EasOutIntegrationCusContext(cusContext);
    }

    /**
     * Builds the column list "f" + lowercased target for each dimension map, then the value
     * column, then the key column, with one placeholder each. For example, maps Entity and
     * Account, valueKey "amount" and pkfield "id" give "insert into
     * T(fentity,faccount,famount,fid) values (?,?,?,?)". insertTable's parameter order depends on
     * this order.
     */
    private void initSqlInfo(String tableName, DataIntegration dataIntegration, DynamicObject tarObj) {
        StringBuilder sbField = new StringBuilder();
        String pkfield = "f" + dataIntegration.getObject().getString("pkfield");
        sbField.append("insert into ").append(tableName).append("(");
        StringBuilder sbVal = new StringBuilder().append(" values (");
        for (DataIntegrationDimMap dimMap : dataIntegration.getFirstDimMap()) {
            String tarDimNumber = dimMap.getDimtarget();
            sbField.append("f").append(tarDimNumber.toLowerCase()).append(",");
            sbVal.append("?,");
        }

        String fieldSql = sbField.append('f').append(this.valueKey).append(',').append(pkfield).append(")").toString();
        String valSql = sbVal.append("?,?)").toString();
        this.insertSqlStr = fieldSql + valSql;
        // Updates only the value column of the row whose key column equals the hash id.
        this.upSqlStr = "update " + tableName + " set f" + this.valueKey + " = ? where " + pkfield + " = ?";

        if (tarObj != null) {
            //收集目标表字段的长度限制
            DynamicObjectCollection propEntryRows = tarObj.getDynamicObjectCollection("prop_entryentity");
            for (DynamicObject row : propEntryRows) {
                String fieldKey = row.getString("prop_name");
                String dataType = row.getString("data_type");
                if (StringUtils.isNotEmpty(dataType)) {
                    // "varchar(50)" gives index1 7 and index2 10, so "50" is stored. A type
                    // without parentheses, or with nothing between them, is skipped, and text such
                    // as "18,2" fails to parse and is ignored.
                    int index1 = dataType.lastIndexOf("(");
                    int index2 = dataType.lastIndexOf(")");

                    if (index1 < index2 - 1) {
                        String numberStr = dataType.substring(index1 + 1, index2);
                        try {
                            colLengthMap.put(fieldKey, Integer.valueOf(numberStr));
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Runs at most one page per call and returns true once the index reaches the page count, so
     * the caller can stop looping. Each call replaces the context's source rows with the cells of
     * the current page only.
     */
    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {

        EasOutIntegrationCusContext easCusContext = getEasCusContext(cusContext);

        //查询次数达到需要查询次数时结束读取.
        int currentCmdIndex = easCusContext.getCurrentCmdIndex();
        if (currentCmdIndex < this.subList.size()) {

            //执行olap请求
            final AbstractDataIntegration dataIntegration = getDataIntegration();
            final IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            QueryRequest queryRequest = subList.get(currentCmdIndex);

            log.info("发起olap查询：" + JSON.toJSONString(queryRequest));

            long datasetid = dataIntegration.getDatasetid();
            // Every dataset dimension is selected in model order, so each cell's number array
            // matches the dimension order that convertData indexes by.
            final List<String> dimNumberList = modelCacheHelper.getDimensionList(datasetid).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            queryRequest.setModelId(modelCacheHelper.getModelobj().getId());
            queryRequest.setDatasetId(datasetid);
            queryRequest.setSelectDims(dimNumberList);
            List<IKDCell> cells = Lists.newArrayListWithExpectedSize(10000);
            OlapReadOption olapReadOption = new OlapReadOption();
            // Null-valued cells are kept in the read.
            olapReadOption.setExcludeNull(Boolean.FALSE);
            DimMemberPermChecker _permChecker = getPermChecker(globalContext, dimNumberList);
            try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(queryRequest, olapReadOption)) {
                while (reader.hasNext()) {
                    Object[] row = reader.next();
                    // When KDCell.of gives null, the first row slot is set to a single space and
                    // the cell is rebuilt with the second argument true.
                    IKDCell cell = KDCell.of(row);
                    if (cell == null){
                        row[0] = " ";
                        cell = KDCell.of(row, true);
                    }
                    // Cells failing the read permission check are dropped before conversion.
                    if(hasPerm(cell, _permChecker, dimNumberList)){
                        cells.add(cell);
                    }
                }
            }
            currentCmdIndex++;

            easCusContext.setCurrentCmdIndex(currentCmdIndex);
            easCusContext.setSourceRowData(cells);
        }
        return currentCmdIndex >= this.subList.size();
    }

    @SuppressWarnings("all")
    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        List<IKDCell> sourceRowData = cusContext.getSourceRowData();
        IModelCacheHelper modelCache = getModelCacheHelper();
        AbstractDataIntegration dataIntegration = getDataIntegration();
        List<Dimension> dimensionList = modelCache.getDimensionList(dataIntegration.getDatasetid());
        List<DataIntegrationDimMap> dimMap = dataIntegration.getFirstDimMap();

        //计算结果中 维度顺序 对应计算结果中维值数组的索引
        Map<String, Integer> dimIndexMap = new HashMap<>(dimensionList.size());
        int index = 0;
        // Stays -1 when the dataset has no Metric dimension, and the value is then treated as
        // UNCURRENCY.
        int metricIndex = -1;
        for (Dimension dimension : dimensionList) {
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                metricIndex = index;
            }
            dimIndexMap.put(dimension.getNumber(), index++);
        }

        //获取映射关系
        Map<Long, MemberMapPPO> allMemberMap = getMemberMap();


        List<Map<String, String>> tarList = new LinkedList<>();
        // Holds the positions in tarList of numeric rows; the size is read just before the add, so
        // it equals the row's index, which insertTable matches.
        Set<Integer> numberCellsIndex = new HashSet<>(16);
        //目标值为成员名称的的维度
        Set<String> tarNameFieldSet = new HashSet<>();
        // "continue l1" skips the rest of the current cell, so one failing field discards the
        // whole row.
        l1:
        for (IKDCell cell : sourceRowData) {
            String[] numberArr = cell.getMeta().getNumber();
            Map<String, String> tarMap = new LinkedHashMap<>(numberArr.length);

            for (DataIntegrationDimMap mapRow : dimMap) {

                String tarField = mapRow.getDimtarget();
                if (!isEas) {
                    tarField = tarField.toLowerCase();
                }
                String sourceDimNum = mapRow.getDimsource();
                String targetFixVal = mapRow.getDimmembnum();
                boolean useNameMap = mapRow.isUseSourceFieldName();
                String fieldVal = null;
                // Without a source dimension, only a fixed target member can fill the field;
                // otherwise the cell is rejected.
                if (StringUtils.isBlank(sourceDimNum)) {
                    if (StringUtils.isBlank(targetFixVal)) {
                        String failMsg = ResManager.loadResFormat("EAS成员映射无法匹配且未指定成员“%1”。",
                                "DataIntegrationOutService_2", "epm-eb-business",
                                new Object[]{tarField});
                        addDetailLog(failMsg, cell, cusContext);
                        continue l1;
                    } else {
                        fieldVal = targetFixVal;
                    }
                } else {
                    String srcMemberNumber = numberArr[dimIndexMap.get(sourceDimNum)];
                    MemberMapPPO memberMapPPO = allMemberMap.get(mapRow.getDimmembmapid());
                    if (memberMapPPO != null) {
                        String toMapVal = srcMemberNumber;
                        // The lookup key adds the reference dimension's member after the
                        // separator, so source "A01" with reference member "E1" becomes
                        // "A01。.&.。E1".
                        if (memberMapPPO.getRefField() != null) {
                            toMapVal += ("。.&.。" + numberArr[dimIndexMap.get(memberMapPPO.getRefField())]);
                        }
                        if (useNameMap) {
                            fieldVal = memberMapPPO.getMemberMapVal(toMapVal, true);
                        } else {
                            fieldVal = memberMapPPO.getMemberMapVal(toMapVal, false);
                        }
                    }

                    //如果目标值为成员名称的 收集维度名称备用
                    if (useNameMap) {
                        tarNameFieldSet.add(tarField);
                    }

                    // When no mapping matched, EAS rejects the cell, while table targets fall back
                    // to the source member's own name or number.
                    if (fieldVal == null) {

                        //EAS需要判断空值
                        if (isEas) {
                            String failMsg = ResManager.loadResFormat("EAS成员映射无法匹配且未指定成员“%1”。",
                                    "DataIntegrationOutService_2", "epm-eb-business",
                                    new Object[]{tarField});
                            addDetailLog(failMsg, cell, cusContext);
                            continue l1;
                        } else {
                            //可空的,按无映射值
                            final String tarVal = getTarValue(sourceDimNum, srcMemberNumber, useNameMap, modelCache);
                            if (tarVal == null) {
                                String failMsg = ResManager.loadResFormat("维度成员不存在:%1-%2",
                                        "CusDataOutIntegrationHandler_2", "epm-eb-business",
                                        new Object[]{sourceDimNum, srcMemberNumber});
                                addDetailLog(failMsg, cell, cusContext);
                                continue l1;
                            } else {
                                fieldVal = tarVal;
                            }
                        }
                    }
                }
                //数据长度检测
                if (checkValLength(tarField, fieldVal, cell, cusContext)) {
                    tarMap.put(tarField, fieldVal);
                } else {
                    continue l1;
                }
            }

            boolean isNumberRow = false;
            String value;
            // EAS takes the raw value text; table targets also format date metrics and mark
            // numeric rows.
            if (isEas) {
                value = cell.getValue().toString();
                tarMap.put(this.valueKey, value);
            } else {
                value = cell.getValue().toString();
                DataTypeEnum typeEnum = DataTypeEnum.UNCURRENCY;
                // The data type comes from the cell's Metric member, looked up by number.
                if (metricIndex != -1) {
                    String metricMemberNum = numberArr[metricIndex];
                    Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricMemberNum);
                    typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
                }
                if (DataTypeEnum.DATETP == typeEnum) {
                    Date date = ConvertUtils.from(cell.getValue().toString());
                    // A value that ConvertUtils cannot read as a date keeps its original text.
                    if (date != null) {

                        //日期类型统一格式化为yyyy-MM-dd HH:mm:ss
                        value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    }
                }
                // Only UNCURRENCY and CURRENCY metrics count as numeric, and only these are summed
                // on duplicate keys in insertTable.
                isNumberRow = (typeEnum == DataTypeEnum.UNCURRENCY) || (typeEnum == DataTypeEnum.CURRENCY);
                tarMap.put(this.valueKey, value);
            }

            //数据长度检测
            if (!checkValLength(this.valueKey, value, cell, cusContext)) {
                continue;
            }


            //记录数值类型的行
            if (isNumberRow) {
                numberCellsIndex.add(tarList.size());
            }
            // With full logging on, every accepted row is logged together with its mapped fields.
            if (this.logAllMapData) {
                //加入明细日志
                addDetailLog(null, cell, tarMap, cusContext);
            }
            tarList.add(tarMap);

        }


        // Target rows replace those of the previous page, so saveData sees only the current page.
        cusContext.setTargetRowData(tarList);
        ((EasOutIntegrationCusContext) cusContext).setTarNameFieldSet(tarNameFieldSet);
        ((EasOutIntegrationCusContext) cusContext).setNumberCellsIndex(numberCellsIndex);

    }

    /**
     * Returns false and logs a detail message only when the field has a known limit shorter than
     * the value; for example, limit 10 and a 12-character value give false.
     */
    private boolean checkValLength(String fieldKey, String fieldVal, IKDCell rowData, IntegrationCusContext cusContext) {
        Integer maxLength = colLengthMap.get(fieldKey);
        if (maxLength != null && maxLength < fieldVal.length()) {
            //超长
            String failMsg = ResManager.loadResFormat("目标值长度超过了目标字段的最大长度，目标字段：%1(%2)，目标值：%3",
                    "CusDataOutIntegrationHandler_3", "epm-eb-business",
                    new Object[]{fieldKey, maxLength, fieldVal});
            addDetailLog(failMsg, rowData, cusContext);
            return false;
        }

        return true;

    }

    /**
     * Table targets are written by SQL and other targets go to the EAS service; schemeNumber is
     * not used here.
     */
    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {
        EasOutIntegrationCusContext easCusContext = (EasOutIntegrationCusContext) cusContext;
        List<Map<String, String>> tarList = cusContext.getTargetRowData();
        if (!toEas) {
            insertTable(tarList, easCusContext.getTarNameFieldSet(), easCusContext.getNumberCellsIndex());
        } else {
            toEas(tarList);
        }
    }

    /**
     * Each row's key is the SHA-256 of its member values joined with ";" (name-valued and value
     * fields left out), padded to a long. The first row with a key is inserted. A later numeric
     * row with the same key adds to the stored total and queues an update, and a later non-numeric
     * row is dropped. For example, numeric rows (E1,A1,100) then (E1,A1,50) insert 100 and then
     * update to 150.
     */
    private void insertTable(List<Map<String, String>> tarList, Set<String> tarNamefieldSet, Set<Integer> numberCellsIndex) {
        List<Object[]> paramList = new ArrayList<>(tarList.size());
        Set<Long> upIds = new HashSet<>(16);
        int index = -1;
        for (Map<String, String> tarMap : tarList) {
            index++;
            List<String> memberNumberList = new ArrayList<>(tarMap.size());
            for (Map.Entry<String, String> entry : tarMap.entrySet()) {
                String tarField = entry.getKey();
                if (tarNamefieldSet.contains(tarField)) {
                    //跳过值为成员名称的维度
                    continue;
                }
                if (this.valueKey.equals(tarField)) {
                    //跳过金额行
                    continue;
                }
                memberNumberList.add(entry.getValue());
            }
            //计算维度信息的hash作为数据库中表数据的唯一ID
            Long id = Hashing.sha256().hashString(StringUtils.join(memberNumberList, ";"), StandardCharsets.UTF_8).padToLong();

            // The lookup covers keys from earlier pages as well, since allIdValMap persists across
            // calls.
            String oldVal = allIdValMap.get(id);
            String newValStr = tarMap.get(this.valueKey);
            boolean isNumberVal = numberCellsIndex.contains(index);
            if (oldVal != null) {
                //已存在的数值行累加后待更新
                if (isNumberVal) {
                    // A value that does not parse counts as zero in the sum.
                    BigDecimal oldNumber = toNumber(oldVal);
                    BigDecimal newNumber = toNumber(newValStr);
                    BigDecimal newVal = oldNumber.add(newNumber);
                    allIdValMap.put(id, newVal.toPlainString());
                    upIds.add(id);
                }
                continue;
            }
            //记录新值
            allIdValMap.put(id, isNumberVal ? newValStr : "");

            // The map values in insertion order, with the id appended, line up with the insert
            // columns: dimension fields, value, key.
            Object[] paramArr = ArrayUtils.add(tarMap.values().toArray(), id);
            paramList.add(paramArr);
        }


        // Inserts run before updates because an update can target a row inserted in this same
        // batch.
        if (!paramList.isEmpty()) {
            log.info("executeBatch_size:" + paramList.size());
            DB.executeBatch(DBRoute.of("epm"), this.insertSqlStr, paramList);
        }


        if (upIds.size() > 0) {
            List<Object[]> toUpParamList = new ArrayList<>(upIds.size());
            // Each queued id is written once with its final accumulated total, however many
            // duplicates added to it.
            upIds.forEach(id -> toUpParamList.add(new Object[]{allIdValMap.get(id), id}));
            log.info("executeBatch_up_size:" + toUpParamList.size());
            DB.executeBatch(DBRoute.of("epm"), this.upSqlStr, toUpParamList);
        }

    }

    /**
     * Sends all rows of the page in one service call and treats the call as successful only when
     * the returned map has a "result" key; otherwise it throws with the whole map as JSON.
     */
    private void toEas(List<Map<String, String>> tarList) {
        List<List<String>> bgDatas = this.getEasBgDatas(tarList);
        // Only the first row is logged as a sample, and an empty string when there are none.
        String example = CollectionUtils.isEmpty(bgDatas) ? "" : JSON.toJSONString(bgDatas.get(0));
        log.info("同步到EAS的数据量，bgDatas size:" + bgDatas.size() + ",数据样本:" + example);
        this.easMethodParam.put("bgDatas", bgDatas);
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService",
                "callService", new Object[]{this.dsNumber, service, this.easMethodParam, null});
        log.info("执行集成对象返回结果：" + JSON.toJSONString(resultMap));
        if (resultMap.containsKey("result")) {
            return;
        } else {
            String errorMsg = JSON.toJSONString(resultMap);
            log.error("数据集成输出执行启动方案报错:" + errorMsg);
            throw new KDBizException(errorMsg);
        }

    }

    /**
     * Turns each target map into "field:member" strings in map order, then adds the value last.
     * For example, {Entity=E1, Account=A1, value=100} becomes ["Entity:E1","Account:A1","100"].
     * The literal "value" matches valueKey on the toEas path.
     */
    @SuppressWarnings("Duplicates")
    private List<List<String>> getEasBgDatas(List<Map<String, String>> tarList) {
        List<List<String>> bgDatas = new ArrayList<>(tarList.size());
        for (Map<String, String> tarMap : tarList) {
            List<String> data = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : tarMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                if ("value".equals(dimNumber)) {
                    continue;
                }

                data.add(dimNumber + ":" + memNumber);
            }
            data.add(tarMap.get("value"));
            bgDatas.add(data);
        }
        return bgDatas;
    }

    /**
     * Gives null when the member is not found in any view, which makes convertData reject the
     * cell; otherwise it gives the name or the number as requested.
     */
    private String getTarValue(String dimNumber, String memberNumber, boolean useMemberName, IModelCacheHelper modelCache) {
        Member member = modelCache.getMemberByAnyView(dimNumber, memberNumber);
        if (member == null) {
            return null;
        }
        if (useMemberName) {
            return member.getName();
        }
        return member.getNumber();

    }

    /**
     * Loads the trigger by the integration's "triggerid.id", runs it synchronously with empty
     * parameters and throws with its "msg" unless "success" is true.
     */
    private void toIscTrigger() {
        DynamicObject tr = BusinessDataServiceHelper.loadSingle(getDataIntegration().getObject().getLong("triggerid.id"), "isc_data_copy_trigger");
        String trNumber = tr.getString("number");
        Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute", new Object[]{trNumber, new HashMap<>(1)});

        log.info("执行启动方案返回结果：" + JSON.toJSONString(resMap));
        Boolean success = MapUtils.getBoolean(resMap, "success");
        if (Objects.nonNull(success) && success) {
            return;
        } else {
            String errorMsg = MapUtils.getString(resMap, "msg");
            log.error("数据集成输出执行启动方案报错:" + errorMsg);
            throw new KDBizException(errorMsg);
        }

    }

    private EasOutIntegrationCusContext getEasCusContext(IntegrationCusContext cusContext) {
        return (EasOutIntegrationCusContext) cusContext;
    }

    private DataIntegration getEasDataIntegration() {
        return (DataIntegration) getDataIntegration();
    }

    /**
     * The trigger runs on both paths, before super.finish; if it throws, super.finish is not
     * reached.
     */
    @Override
    public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        //触发ISC启动方案
        toIscTrigger();

        super.finish(globalContext, cusContext);

    }

    /**
     * Returns null for every input; field mapping in this handler happens in convertData.
     */
    @Override
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        return null;
    }

    /**
     * Adds this handler's target settings and SQL strings to the base log data.
     */
    @Override
    public void selDataToLog(String logKey, Map<String, Object> logData) {
        super.selDataToLog(logKey, logData);
        logData.put("isEas", this.isEas);
        logData.put("insertSqlStr", this.insertSqlStr);
        logData.put("upSqlStr", this.upSqlStr);
        logData.put("toEas", this.toEas);
        logData.put("dsNumber", this.dsNumber);
        logData.put("valueKey", this.valueKey);
    }

    /**
     * Any value that is null or does not parse becomes zero instead of an exception.
     */
    private BigDecimal toNumber(String valStr) {
        BigDecimal result = null;
        try {
            result = new BigDecimal(valStr);
        } catch (Exception e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * Builds a READ checker for the current user only once and only when the execute condition
     * filters member permissions; otherwise it returns the cached value, which may be null.
     */
    public DimMemberPermChecker getPermChecker(IntegrationContext globalContext, List<String> dimNumList) {
        ExecuteCondition executeCondition = globalContext.getExecuteCondition();
        if (this.permChecker == null && executeCondition.isFilterMemberPerm()) {
            this.permChecker = DimMembPermHelper.getPermChecker(executeCondition.getModelId(), executeCondition.getBizModelId(), dimNumList, UserUtils.getUserId(), DimMembPermType.READ);
        }
        return this.permChecker;
    }

    /**
     * With no checker, or a checker granting every member, each cell passes; otherwise the cell's
     * members are grouped by dimension and checked.
     */
    public boolean hasPerm(IKDCell cell, DimMemberPermChecker permChecker, List<String> dimNumList) {
        boolean result = false;
        if (permChecker != null && !permChecker.hasAllPerm()) {
            Map<String, MemberItem> memberGroup = toMemberItemMap(cell, dimNumList, null);
            result = permChecker.check(memberGroup);
        } else {
            result = true;
        }
        return result;
    }

}
