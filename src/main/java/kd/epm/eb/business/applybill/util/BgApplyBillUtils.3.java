package kd.epm.eb.business.applybill.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public class BgApplyBillUtils {

    /**
     * Returns "col" (member settings per measure column), "row" (dimension members per row) and
     * "other" (remaining field values per row). Row keys are form row indexes when read from the
     * model, and entry ids when read from the database.
     */
    public Map<String, Map<String, Map<String, String>>> getColRowDimMembersNew(Long templateId, IModelCacheHelper modelCacheHelper, IDataModel dataModel,
                                                                                Set<String> applyNumbers, int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting,
                                                                                Boolean ignorePullFormModel, Map<String, String> hiddenDimMemMap, Long dataSetId) {
        Map<String, Map<String, Map<String, String>>> colRowDimMembers = new HashMap<>(16);
        // A missing or zero template returns an empty map, without "col", "row" or "other"
        // entries.
        if (templateId == null || templateId == 0L) {
            return colRowDimMembers;
        }
        Map<String, Object> mainEntityInfo = getMainEntityInfoByTemplate(templateId, modelCacheHelper, allDimVarSetting);
        List<BaseColumn> columns = (List<BaseColumn>) mainEntityInfo.get("col");
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        List<BaseColumn> otherCols = new ArrayList<>(16);
        for (BaseColumn column : columns) {
            // Dimension, relation-dimension and row-dimension columns carry the row's members;
            // every other column is kept as plain row info. A column may also be a measure column.
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
            } else {
                otherCols.add(column);
            }

            // Measure and dimension-data columns pulled from the model are skipped when
            // ignorePullFormModel is set; calculated columns are always included.
            if (ColumnEnum.Cal == column.getType() || (ColumnEnum.Measure == column.getType() && !(ignorePullFormModel && column.getIspullfrommodel()))
                    || (ColumnEnum.DimensionData == column.getType() && !(ignorePullFormModel && column.getIspullfrommodel()))) {
                measureCols.add(column);
            }
        }

        Map<String, Map<String, String>> allColDimMembers = getAllColDimMembers(measureCols, dataSetId, modelCacheHelper, true);
        colRowDimMembers.put("col", allColDimMembers);

        Map<String, Map<String, String>> allRowDimMembers = new HashMap<>(16);
        Map<String, Map<String, String>> otherRowInfo = new HashMap<>(16);
        // Row data is taken from the open form only when every template column exists as a
        // property of the model's entity; otherwise it falls back to the database rows of the
        // given bill numbers.
        if (indexes != null && indexes.length != 0 && dataModel != null
                && checkHasProperty(dataModel, dimensionCols) && checkHasProperty(dataModel, otherCols)) {
            for (int index : indexes) {
                allRowDimMembers.put(String.valueOf(index), getRowDimMems(modelCacheHelper, dataModel, dimensionCols, index));
                otherRowInfo.put(String.valueOf(index), getRowInfos(dataModel, otherCols, index));
            }
        } else if (applyNumbers != null && applyNumbers.size() != 0) {
            getAllRowInfosInDataBaseNew(applyNumbers, modelCacheHelper, mainEntityInfo.get("table").toString(), dimensionCols, allRowDimMembers, otherCols, otherRowInfo
                    , onlyNotDetail);
        }
        colRowDimMembers.put("row", allRowDimMembers);
        colRowDimMembers.put("other", otherRowInfo);

        return colRowDimMembers;
    }

    private Map<String, String> getRowInfos(IDataModel dataModel, List<BaseColumn> otherCols, int index) {
        Map<String, String> rowInfos = new HashMap<>(16);
        String key = null;
        for (BaseColumn otherCol : otherCols) {
            key = otherCol.getKey();
            Object value = dataModel.getValue(key, index);
            // Null values are left out, so a missing key means an empty cell.
            if (value != null) {
                rowInfos.put(key, value.toString());
            }
        }
        return rowInfos;
    }

    private void getAllRowInfosInDataBase(Set<String> applyNumbers, IModelCacheHelper modelCacheHelper,
                                          String table, List<BaseColumn> dimensionCols, Map<String, Map<String, String>> rowDimMembers,
                                          List<BaseColumn> otherCols, Map<String, Map<String, String>> rowOtherInfos
            , Boolean onlyNotDetail) {
        Map<String, String> dimensionMap = new HashMap<>(16);
        List<String> otherColFields = new ArrayList<>(16);
        dimensionCols.forEach(e -> {
            String key = "f" + e.getKey();
            if (e instanceof DimensionColumn) {
                dimensionMap.put(((DimensionColumn) e).getDimNumber(), key);
            } else if (e instanceof RowDimensionColumn) {
                dimensionMap.put(((RowDimensionColumn) e).getDimNumber(), key);
            } else {
                // A relation dimension whose dimension is not in the model cache is put under a
                // null key.
                dimensionMap.put(getRelationDimensionNumber((RelationDimensionColumn) e, modelCacheHelper), key);
            }
        });
        /*其他信息参数map*/
        otherCols.forEach(e -> {
            String key = "f" + e.getKey();
            otherColFields.add(key);
        });


        // bill numbers are embedded as string literals, so single quotes are doubled
        String sql = getQuerySql(dimensionMap, otherColFields, table)
                + applyNumbers.stream().map(number -> String.valueOf(number).replace("'", "''"))
                .collect(Collectors.joining("','", "('", "')"));
        // Restricts the rows to the two not-detail data types when onlyNotDetail is true; a null
        // flag throws on unboxing.
        if(onlyNotDetail){
            sql = sql + " and main.fdatatype in ('" + EntityRowDataType.NEW_NOTDETAIL.getNumber()+"', '"
                    +EntityRowDataType.EDIT_NOTDETAIL.getNumber()+"')";;
        }

        DataSet dataSet = DB.queryDataSet("queryApplyMainData", DBRoute.of("epm"), sql);
        // Empty results leave the output maps as the caller passed them.
        if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
            return;
        }

        Row row = null;
        /*最终的行下标*/
        int index = 0;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            /*行业务模型维度成员集合*/
            Map<String, String> dimMembers = new HashMap<>(16);
            for (String dimNum : dimensionMap.keySet()) {
                String member = row.getString(dimNum + "number");
                dimMembers.put(dimNum, member);
            }
            // Rows are keyed by their position in the query result ("0", "1", ...), so the keys
            // only line up with the caller's rows if the query order matches.
            rowDimMembers.put(String.valueOf(index), dimMembers);
            /*其他的属性值*/
            Map<String, String> otherInfos = new HashMap<>(16);
            for (String otherColField : otherColFields) {
                String fieldInfo = row.getString(otherColField);
                otherInfos.put(otherColField, fieldInfo);
            }
            rowOtherInfos.put(String.valueOf(index), otherInfos);
            index += 1;
        }
    }

    private void getAllRowInfosInDataBaseNew(Set<String> applyNumbers, IModelCacheHelper modelCacheHelper,
                                             String table, List<BaseColumn> dimensionCols, Map<String, Map<String, String>> rowDimMembers,
                                             List<BaseColumn> otherCols, Map<String, Map<String, String>> rowOtherInfos
            , Boolean onlyNotDetail) {
        Map<String, String> dimensionMap = new HashMap<>(16);
        List<String> otherColFields = new ArrayList<>(16);
        dimensionCols.forEach(e -> {
            String key = "f" + e.getKey();
            if (e instanceof DimensionColumn) {
                dimensionMap.put(((DimensionColumn) e).getDimNumber(), key);
            } else if (e instanceof RowDimensionColumn) {
                dimensionMap.put(((RowDimensionColumn) e).getDimNumber(), key);
            } else {
                dimensionMap.put(getRelationDimensionNumber((RelationDimensionColumn) e, modelCacheHelper), key);
            }
        });
        /*其他信息参数map*/
        otherCols.forEach(e -> {
            String key = "f" + e.getKey();
            otherColFields.add(key);
        });


        // bill numbers are embedded as string literals, so single quotes are doubled
        String sql = getQuerySql(dimensionMap, otherColFields, table)
                + applyNumbers.stream().map(number -> String.valueOf(number).replace("'", "''"))
                .collect(Collectors.joining("','", "('", "')"));
        if(onlyNotDetail){
            sql = sql + " and main.fdatatype in ('" + EntityRowDataType.NEW_NOTDETAIL.getNumber()+"', '"
                    +EntityRowDataType.EDIT_NOTDETAIL.getNumber()+"')";;
        }

        DataSet dataSet = DB.queryDataSet("queryApplyMainData", DBRoute.of("epm"), sql);
        if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
            return;
        }

        Row row = null;
        /*最终的行下标*/
        int index = 0;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            /*行业务模型维度成员集合*/
            Map<String, String> dimMembers = new HashMap<>(16);
            for (String dimNum : dimensionMap.keySet()) {
                String member = row.getString(dimNum + "number");
                dimMembers.put(dimNum, member);
            }
            // Rows are keyed by the entry id, not by a running index, so keys match the bill's
            // entry rows whatever order the query returns them in; the index counter is no longer
            // used for keys.
            rowDimMembers.put(row.getString("fentryid"), dimMembers);
            /*其他的属性值*/
            Map<String, String> otherInfos = new HashMap<>(16);
            for (String otherColField : otherColFields) {
                String fieldInfo = row.getString(otherColField);
                otherInfos.put(otherColField, fieldInfo);
            }
            rowOtherInfos.put(row.getString("fentryid"), otherInfos);
            index += 1;
        }
    }

    /**
     * 拼接查询sql
     */
    private String getQuerySql(Map<String, String> dimensionMap, List<String> otherColFields, String table) {
        List<String> queryFields = new ArrayList<>(16);
        StringBuilder joinTables = new StringBuilder();
        dimensionMap.forEach((key, value) -> {
            // Every dimension joins its own member table under the alias "inner"+dimension number
            // and reads fnumber back as "<dim>number", which is the column name the row readers
            // look up.
            String tableKey = "inner" + key;
            queryFields.add(tableKey + ".fnumber as " + key + "number");
            String joinTable = null;
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(key);
            // Numbers not found among the system dimensions are treated as custom dimensions and
            // joined against t_eb_structofdefined.
            if (dimensionEnum == null) {
                joinTable = "t_eb_structofdefined";
            } else {
                joinTable = dimensionEnum.getMemberTreetable();
            }
            joinTables.append(" inner join ").append(joinTable);
            joinTables.append(" as ").append(tableKey);
            joinTables.append(" on ").append(tableKey);
            joinTables.append(".fid = main.").append(value);
        });

        String otherFieldSql = null;
        if(otherColFields.size() !=0 ){
            // With otherColFields ["fa", "fb"] this yields ", main.fa, main.fb " and so continues
            // the select list after the dimension columns; the trailing space keeps it apart from
            // "from".
            otherFieldSql  = otherColFields.stream().collect(Collectors.joining(", main.", ", main.", " "));
        }
        // The query always ends with "in ", so callers must append a parenthesised value list. An
        // empty dimensionMap leaves a trailing comma after fentryid.
        StringBuilder stringBuilder = new StringBuilder("select main.fentryid,");
        // When there are no other columns a single space takes the place of the suffix, so "from"
        // is still separated from the last dimension field.
        stringBuilder.append(String.join(",", queryFields)).append(StringUtils.isEmpty(otherFieldSql) ? " " : otherFieldSql)
                .append("from ").append(table).append(" as main ").append(joinTables).append(" where main.fbillnumber in ");
        return stringBuilder.toString();
    }

    /**
     * 判断dataModel中是否存在检查的字段
     */
    private Boolean checkHasProperty(IDataModel dataModel, List<BaseColumn> dimensionCols) {
        DynamicObjectType dynamicObjectType = dataModel.getDataEntity().getDynamicObjectType();
        for (BaseColumn dimensionCol : dimensionCols) {
            String key = dimensionCol.getKey();
            if (dynamicObjectType.getProperty(key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 方便维度列和自定义维度列获取维度编码
     */
    public String getRelationDimensionNumber(RelationDimensionColumn column,IModelCacheHelper modelCacheHelper) {
        long dimensionId = column.getDimensionId();
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        if (null == dimension) {
            return null;
        }
        return dimension.getNumber();
    }

    public int filterMemMapRow(DynamicObjectCollection entityRows, Map<String, Object> importData, List<String> dimKeys) {
        // Returns the position of the first entity row matching every dimension key, or -1 if none
        // match. With empty dimKeys the first row matches.
        int index = -1;
        for (int i = 0; i < entityRows.size(); i++) {
            DynamicObject entityRow = entityRows.get(i);
            boolean sameDim = true;
            for (String dimKey : dimKeys) {
                Long entityValue = entityRow.getLong(dimKey + ".id");
                Object importValue = importData.get(dimKey);
                // An entity row whose dimension id is 0 counts as a wildcard and matches any
                // imported value. The import value must be a boxed Long for equals to succeed; an
                // Integer with the same number does not match.
                if (entityValue != 0L && !(entityValue.equals(importValue))) {
                    sameDim = false;
                    break;
                }
            }
            if (sameDim) {
                index = i;
                break;
            }
        }
        return index;
    }

    public int filterMemMapRow(DynamicObjectCollection entityRows, Object[] importData, Map<String, Integer> columnIndex,
                               List<String> dimKeys) {
        int index = -1;
        for (int i = 0; i < entityRows.size(); i++) {
            DynamicObject entityRow = entityRows.get(i);
            boolean sameDim = true;
            for (String dimKey : dimKeys) {
                String entityValue = entityRow.getString(dimKey + ".id");
                Object importValue = importData[columnIndex.get(dimKey)];
                // Ids are compared as strings, so the import value must print as the same id text.
                // A key missing from columnIndex or a null import value throws.
                if (!(entityValue.equals(importValue.toString()))) {
                    sameDim = false;
                    break;
                }
            }
            if (sameDim) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * 过滤实体行
     *
     * @param entityRows  实体所有行
     * @param importData  符合条件的行
     * @param columnIndex 列id与关键字的映射map
     * @param dimKeys     维度关键字list
     */
    public int filterMemMapRow2(DynamicObjectCollection entityRows, SimpleDynamicObject importData,
                                Map<String, Integer> columnIndex, List<String> dimKeys) {
        int index = -1;
        for (int i = 0; i < entityRows.size(); i++) {
            DynamicObject entityRow = entityRows.get(i);
            boolean sameDim = true;
            for (String dimKey : dimKeys) {
                String entityValue = entityRow.getString(dimKey + ".id");
                Object importValue = importData.getValue(dimKey);
                // Imported base-data values may come as a map, and only their "id" entry is
                // compared.
                if (importValue instanceof Map){
                    Map<String, Object> importValue2 = (Map<String, Object>) importValue;
                    importValue = importValue2.get("id");
                }
                if (!(entityValue.equals(importValue.toString()))) {
                    sameDim = false;
                    break;
                }
            }
            if (sameDim) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void openMainEntryImportPage(IFormPlugin formPlugin, IFormView formView, Map<Long, List<String>> enableCols, Map<String, Long> templates, String billNo, Long modelId, SchemeAssignDimGroup schemeAssignDimGroup) {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("model", modelId);
        customParams.put("billNo", billNo);
        customParams.put("templates", ObjectSerialUtil.toByteSerialized(templates));
        customParams.put("colConfig", ObjectSerialUtil.toByteSerialized(enableCols));
        String caption = ResManager.loadKDString("导入", "BgApplyBillPlugin_45",
                "epm-eb-formplugin", new Object[0]);
        String plugin = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillDataImportPlugin";
        String actionId = "mainEntryImport";
        showImportBasePage(formView, formPlugin, caption, plugin, actionId, customParams, schemeAssignDimGroup);
    }

    public void showImportBasePage(IFormView formView, IFormPlugin formPlugin, String caption, String plugin, String actionId, Map<String, Object> customParams, SchemeAssignDimGroup schemeAssignDimGroup) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        // Clears the cached config's plugins so that only the given import plugin is attached. The
        // clear acts on the config object returned by the cache.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin(plugin);
        CloseCallBack callBack = new CloseCallBack(formPlugin, actionId);
        // The dimension group is added to the caller's customParams map, which is changed in
        // place.
        customParams.put("schemeAssignDimGroup", SerializationUtils.serializeToBase64(schemeAssignDimGroup));
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(callBack);
        formView.showForm(showParameter);
    }

    /**
     * 获取所有业务模型
     */
    public Set<Long> queryBizByModel(Long modelId) {
        Set<Long> set = new HashSet<>();
        QFilter Qf1 = new QFilter("model", "=", modelId);
        // Returns null rather than an empty set for a missing or zero model. The filter built
        // above it is only used when the model id is valid.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{Qf1});
        for (DynamicObject object : collection) {
            set.add(object.getLong("id"));
        }
        return set;
    }

    /**
     * 描述：根据组织ID及方案ID获取到对应的申报模板
     *
     * @param orgId    组织ID
     * @param schemeId 方案ID
     * @param modelId  模型ID
     * @return Set<Long>
     */
    public Set<Long> getTemplateByOrg(Long orgId, Long schemeId, Long modelId) {
        Set<Long> set = new HashSet<>(16);
        DynamicObjectCollection applyRecords = ReportSchemeService.getInstance().getApplyRecordsByScheme(schemeId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A template is added once for each apply record whose organisation range, resolved in the
        // scheme's org view, contains orgId.
        if (applyRecords != null) {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "eb_rptscheme", "orgview");
            Long orgViewId = schemeObj.getLong("orgview.id");
            for (DynamicObject applyRecord : applyRecords) {
                int orgrange = applyRecord.getInt("orgrange");
                String orgnumber = applyRecord.getString("org.number");
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgnumber, orgrange);
                for (Member member : members) {
                    if (member.getId().equals(orgId)) {
                        set.add(applyRecord.getLong("applytemplate"));
                        break;
                    }
                }
            }
        }
        return set;
    }

    /**
     * 获取维度列的维度编码。方便列和自定义维度列通用。
     */
    public String getDimOrRelateDimNumber(BaseColumn column, IModelCacheHelper modelCacheHelper) {
        String number = null;
        if (column instanceof DimensionColumn) {
            number = ((DimensionColumn) column).getDimNumber();
        } else if (column instanceof RelationDimensionColumn) {
            number = getRelationDimensionNumber((RelationDimensionColumn) column, modelCacheHelper);
        } else if (column instanceof RowDimensionColumn) {
            number = ((RowDimensionColumn) column).getDimNumber();
        } else {
            // Only the three dimension column types have a dimension number; any other column is
            // rejected.
            throw new KDBizException(ResManager.loadKDString("其他类型的列无法获取维度编码。", "BgApplyBillUtils_2",
                    "epm-eb-business", new Object[0]));
        }
        return number;
    }

    /**
     * 获取指定模板维度列的维度编码
     */
    public Map<String, String> getDimColumnNumbers(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper) {
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        // Keys are column keys; a duplicate key makes toMap throw, and a null dimension number
        // from a relation column also throws there.
        return entryColumns.stream().filter(e -> e instanceof DimensionColumn || e instanceof RelationDimensionColumn
                || e instanceof RowDimensionColumn).collect(Collectors.toMap(BaseColumn::getKey,
                e -> getDimOrRelateDimNumber(e, modelCacheHelper)));
    }

}
