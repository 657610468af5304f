/*
 * Reads a database table page by page for a custom data integration, converts dimension source
 * values using an id-to-number map, and turns each row into target cells. init must run first: it
 * builds the column list and the paged select template, loads the map when an external database id
 * is configured, and wraps the context so that readData can carry a row offset from one call to
 * the next. readData puts each page into the context's source rows, and convertData converts those
 * rows and stores the resulting cells. selToKdCell and getFieldValue override row-level hooks that
 * treat each row as a map from column name to string value.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.context.EasIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.lang3.StringUtils;

public class CusDataIntegrationHandler extends DataInIntegrationHandler {
    /**
     * Used both as the row limit written into the select template and as the step added to the
     * offset after each page.
     */
    private static final int pageSize = 50000;
    /**
     * Filled in init from the table's own columns; it forms the select list, and each fetched row
     * is keyed by exactly these names.
     */
    private List<String> columnNames;
    /**
     * Holds a %s placeholder that readData replaces with the current row offset.
     */
    private String sqlStr;
    /**
     * Stays empty unless loadIdNumMap4Eas finds a database id; convertData passes both this list
     * and the map below to the conversion utility.
     */
    private List<String> dimSources = new ArrayList<>(10);
    private Map<String, Map<String, String>> idNumberMapFromEas = new HashMap<>(16);
    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {

        // todo 注意提前赋值globalContext
        IntegrationCusContext cusContext = super.init(globalContext);

        DataIntegration dataIntegration = getEasDataIntegration();

        // Must run before readData, which formats sqlStr and reads columnNames.
        buildColAndSqlInfo(dataIntegration);
        loadIdNumMap4Eas(dataIntegration);

        EasIntegrationCusContext easCusContext = new EasIntegrationCusContext(cusContext);
        List<DataIntegrationMetricMap> metMapList = getMetMapList();
        // The guard keeps the divisor from being set when there are no metric mappings; with three
        // mappings it is set to 3.
        if (metMapList.size() > 0) {
            easCusContext.setSourceDataCountDiv(metMapList.size());
        }
        // The sync count is taken from the global total, and the flag below stops it from being
        // recalculated.
        easCusContext.setSynCount(globalContext.getTotalDataCount());
        easCusContext.setCalculateSynCount(false);

        return easCusContext;


    }

    @Override
    public Map<String, Long> getSchemeDimviewMap(AbstractDataIntegration dataIntegration, List<DataIntegrationQuery> filters) {
        // Starts from the common views, then each mapping entry that has a member view puts its
        // view id under its target dimension number; a later entry with the same number overwrites
        // an earlier one.
        HashMap<String, Long> resultMap = getCommonView(dataIntegration, filters);
        // 个别维度视图
        DynamicObject object = dataIntegration.getObject();
        DynamicObjectCollection dimmapentity = object.getDynamicObjectCollection("dimmapentity");
        if(CollectionUtils.isNotEmpty(dimmapentity)){
            for (DynamicObject dynamicObject : dimmapentity) {
                DynamicObject viewObj = dynamicObject.getDynamicObject("dimmemberview");
                if(viewObj!=null){
                    String dimmembnum = dynamicObject.getString("dimtarget");
                    long id = viewObj.getLong("id");
                    resultMap.put(dimmembnum, id);
                }
            }
        }
        return resultMap;
    }

    private void loadIdNumMap4Eas(DataIntegration dataIntegration) {
        DynamicObject integrationObj = dataIntegration.getObject();
        //  非bos类型数据库，临时获取一个dimSources，同时处理entity表id和编码的映射
        long easDBId = integrationObj.getLong("easdb_id");
        // 有EAS系统数据库，处理匹配的问题
        if (IDUtils.isNotNull(easDBId)) {
            // Reached only when the integration record holds a non-null database id; otherwise
            // both fields keep their empty initial values.
            List<DataIntegrationDimMap> firstMemberMap = dataIntegration.getFirstDimMap();
            dimSources = EASDataIntegrationUtil.getDimSources(firstMemberMap, DataIntegrationDimMap::getDimsource);

            // 取出dim_source关联id和number 已备转换使用
            idNumberMapFromEas = EASDataIntegrationUtil.getIdNumberMapFromEas(dimSources, easDBId);
        }

    }

    private void buildColAndSqlInfo(DataIntegration dataIntegration) {
        String tableName = dataIntegration.getTableName();
        columnNames = DB.getColumnNames(DBRoute.of("epm"), tableName);
        String primaryKey = getPrimaryKey(dataIntegration.getTargetobjId());
        String field = String.join(",", columnNames);
        // Paging needs a fixed order, so the target schema's primary key is used and the first
        // column is the fallback. With columns a,b on table t and key a, the template is "select
        // top 50000,%s a,b from t order by a ASC".
        String orderField = StringUtils.isBlank(primaryKey) ? columnNames.get(0) : primaryKey;
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(pageSize).append(",").append("%s").append(" ").append(field).append(" from ")
                .append(tableName).append(" order by ").append(orderField).append(" ASC");
        sqlStr = sql.toString();
    }
    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // 自定义数据集成， 默认退出条件为数据已经取完
        EasIntegrationCusContext easCusContext = getEasCusContext(cusContext);
        int offset = easCusContext.getDataRowOffset();
        String sql = String.format(sqlStr, offset);
        List<Map<String, String>> mapList = DB.query(DBRoute.of("epm"), sql, rs -> {
            List<Map<String, String>> dataList = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, String> row = Maps.newHashMapWithExpectedSize(30);
                // Every column is read as a string, whatever its type in the database.
                for (String column : columnNames) {
                    row.put(column, rs.getString(column));
                }
                dataList.add(row);
            }
            return dataList;
        });
        // 此次是否结束 取到的数据为空时表示已取完
        cusContext.setSourceRowData(mapList);
        boolean isEnd = false;
        // Reading stops only when a page comes back empty. For 120000 rows, the offsets 0, 50000
        // and 100000 return 50000, 50000 and 20000 rows, and the call at offset 150000 returns
        // nothing and ends the loop.
        if (mapList.isEmpty() || mapList.size() > pageSize) {
            isEnd = true;
        } else {
            easCusContext.setDataRowOffset(offset + pageSize);
        }
        return isEnd;
    }

    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        EasIntegrationCusContext easCusContext = getEasCusContext(cusContext);
        List<Map<String, String>> sourceRowData = easCusContext.getSourceRowData();

        // The return value is not used, so the call below works from whatever the context's row
        // list holds after the conversion.
        EASDataIntegrationUtil.convertEasData(sourceRowData, dimSources, idNumberMapFromEas);

        // 这里拿到转换后的维度成员,处理为List<kdcell>
        List<IKDCell> cellData = coverToEbData(globalContext, cusContext);

        cusContext.setTargetRowData(cellData);
    }

    @Override
    protected void selToKdCell(List<IKDCell> kdCells, String[] dimMemberNums, Object row, int metricIndex, Dimension metricDim, IntegrationCusContext cusContext) {
        // The cast matches the shape that readData produces for each row.
        Map<String, String> rowData = (Map<String, String>) row;
        List<IKDCell> cells = DataIntegrationDataService.getInstance().metricMapper(
                getEasDataIntegration(), metricIndex, rowData, dimMemberNums, metricDim);
        kdCells.addAll(cells);
    }


    private String getPrimaryKey(Long tarObjId) {
        // If no schema record is found, the empty string is returned, and the caller then orders
        // by the first column.
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarObjId, "isc_metadata_schema");
        if (tarObj != null) {
            // 目标表的字段的信息
            DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
            // The first property flagged as a primary key wins, so with a composite key only one
            // of its columns is used for ordering.
            for (DynamicObject prop : properties) {
                // 获取主键信息
                boolean isPrimaryKey = prop.getBoolean("is_primary_key");
                if (isPrimaryKey) {
                    return prop.getString("prop_name");
                }
            }
        }
        return "";
    }

    public List<DataIntegrationMetricMap> getMetMapList() {
        return getEasDataIntegration().getMetMapList();
    }

    private DataIntegration getEasDataIntegration() {
        return (DataIntegration) getDataIntegration();
    }

    private EasIntegrationCusContext getEasCusContext(IntegrationCusContext context) {
        return (EasIntegrationCusContext) context;
    }

    @Override
    protected Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        if(row!=null){
            Map<String,String> rowData = (Map<String,String>) row;
            // The names in fieldStr are separated by commas and tried in order. Each is prefixed
            // with "f" and looked up as written, then in lower case. The first non-blank value is
            // returned paired with the unprefixed name. For "Account,Entity" the lookups are
            // fAccount, faccount, fEntity and fentity. The method returns null when the row is
            // null or every value is blank.
            String[] fieldArr = StringUtils.split(fieldStr, ",");
            for (String field : fieldArr) {
                String _field = "f"+field;
                String value = rowData.get(_field);
                if (StringUtils.isBlank(value)) {
                    // 兼容处理 字段名大小写不一致时按小写再取一次
                    _field = _field.toLowerCase();
                    value = rowData.get(_field);
                    value = StringUtils.isNotBlank(value) ? value : rowData.get(_field);
                }
                if (!StringUtils.isBlank(value)) {
                    return new Pair<>(field, value);
                }
            }
        }
        return null;
    }

    @Override
    public void selDataToLog(String logKey, Map<String, Object> logData) {
        // Only the size of the id-number map is logged, and 0 is logged when the map is null.
        super.selDataToLog(logKey, logData);
        logData.put("columnNames",columnNames);
        logData.put("sqlStr",sqlStr);
        logData.put("dimSources",dimSources);
        logData.put("idNumberMapFromEas_size",idNumberMapFromEas == null ? 0 : idNumberMapFromEas.size());
    }
}
