/*
 * Turns one source row of a data integration run into OLAP cells for metric members, and starts
 * the callback for a finished run. metricMapper picks either one source field for a single metric
 * or one field per metric mapping. It reads each field's text with getFieldValue and passes it to
 * metricSingleMapper, which converts it by the metric's data type and appends a cell.
 * getDataIntegrationId finds the enabled mapping scheme for a trigger. The single shared instance
 * keeps a per-metric cache of enum entries that is filled on first use and reused by later calls.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.CallBackDataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DataIntegrationDataService {
    private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);
    /**
     * DateUtils.parseDate tries these patterns in order and the first one that parses the whole
     * text wins; the last one ends in a zone field.
     */
    private static final String[] FORMATS = new String[]{
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM",
            "yyyy-MM-dd'T'HH:mm:ss.SSS Z"};

    private DataIntegrationDataService() {
    }
    /**
     * The holder class is initialised only when getInstance first touches it, and JVM class
     * initialisation creates exactly one instance.
     */
    private static class InnerClass {
        private static DataIntegrationDataService instance = new DataIntegrationDataService();
    }

    public static DataIntegrationDataService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Keyed by metric member id, each value maps enum number to enum name; entries are added when
     * first needed and never removed here.
     */
    Map<Long, Map<String, String>> metricEnumMap = new HashMap<>(16);

    public void handleInputData(Map<String, Object> callbackMap) {

        log.info("集成任务成功回调：" + JSON.toJSONString(callbackMap));

        // The false argument is passed on unchanged to the callback's run method.
        CallBackDataIntegrationStart.getInstance(callbackMap).run(false);
    }

    public Long getDataIntegrationId(Long triggerId) {

        // Zero is rejected like null, so a trigger id must be a real non-zero id.
        if (triggerId == null || triggerId == 0) {

            throw new KDBizException(ResManager.loadResFormat("启动方案为空，不处理转换:%1", "DataIntegrationDataService_2", "epm-eb-business", triggerId));
        }
        QFBuilder qbDi = new QFBuilder();
        qbDi.add(new QFilter("triggerid", "=", triggerId));
        // Only a scheme whose status is "1" matches, and queryOne returns a single row or null
        // when none matches.
        qbDi.add(new QFilter("status", "=", "1"));
        DynamicObject diCol = QueryServiceHelper.queryOne("eb_integration", "id", qbDi.toArrays());
        if (diCol == null) {
            throw new KDBizException(ResManager.loadResFormat("匹配不到对应的预算系统集成映射方案 %1", "DataIntegrationDataService_3", "epm-eb-business", triggerId));
        }
        return diCol.getLong("id");
    }

    /**
     * Tries each comma-separated field name with an "f" prefix, first as given, then in lower
     * case, then in upper case. The first non-blank value wins. For "Amt,Qty" it checks fAmt,
     * famt, FAMT, then fQty, fqty, FQTY. If all are blank it returns "", which later fails numeric
     * conversion and is stored as-is for text metrics.
     */
    private String getFieldValue(Map<String, String> row, String fieldStr) {
        String[] fieldArr = StringUtils.split(fieldStr, ",");
        for (String field : fieldArr) {
            field = "f" + field;
            String value = row.get(field);
            if (StringUtils.isBlank(value)) {
                value = row.get(field.toLowerCase());
                value = StringUtils.isNotBlank(value) ? value : row.get(field.toUpperCase());
            }
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    public List<IKDCell> metricMapper(DataIntegration di, int metricPos, Map<String, String> row, String[] members, Dimension metricDim) {
        List<DataIntegrationMetricMap> metMapList = di.getMetMapList();
        List<IKDCell> cells = new ArrayList<>(10);
        // In single mode the caller's members must already hold the target metric at metricPos,
        // because only the value field comes from the scheme.
        if (DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype())) {

            String valueField = di.getSrcsinglemetric();
            String value = getFieldValue(row, valueField);
            this.metricSingleMapper(cells, value, members, metricPos, metricDim);

        } else {

            // In multiple mode each metric mapping adds one cell, so the result has one cell per
            // entry of metMapList.
            List<IKDCell> metricCells = mutipleMetricConvert(metMapList, metricPos, metricDim, row, members);
            cells.addAll(metricCells);
        }

        return cells;
    }

    public void metricSingleMapper(List<IKDCell> cells, Object value, String[] members, int metricIndex, Dimension metricDim) {
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("value值为空", "DataIntegrationDataService_10", "epm-eb-business", new Object[0]));
        }
        // The cell's coordinates come from members, and the metric's data type is read from the
        // member at metricIndex.
        IKDCell cell = KDCell.of(members);
        Member metricMember = metricDim.getMember(null, members[metricIndex]);
        DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
        if (DataTypeEnum.DATETP == typeEnum) {
            try {
                Date date;
                if (value instanceof Date) {
                    date = (Date) value;
                } else {
                    String dataStr = value.toString();
                    // A trailing "Z" becomes " UTC" so the zone-suffixed pattern can parse the
                    // text; replace swaps every "Z" in the string, not only the last one.
                    if (dataStr.endsWith("Z"))
                        dataStr = dataStr.replace("Z", " UTC");
                    date = DateUtils.parseDate(dataStr, FORMATS);
                }
                // Dates are stored as an OLE Automation date number, not as a Date object.
                cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
            } catch (ParseException e) {
                throw new KDBizException(ResManager.loadResFormat("日期转换出错：%1。", "DataIntegrationDataService_9", "epm-eb-business", value));
            }
        } else if (DataTypeEnum.TXT == typeEnum) {
            cell.setValue(KDValue.valueOf(value.toString()));
        } else if (DataTypeEnum.ENUMTP == typeEnum){
            Long metricMemberId = metricMember.getId();
            Map<String,String > enumMap = metricEnumMap.get(metricMemberId);
            if (enumMap == null) {
                // On a cache miss the enum entries are loaded once from the metric member record;
                // Collectors.toMap throws IllegalStateException if two entries share an enum
                // number.
                DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");
                DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                 enumMap = enumentryentity.stream().collect(Collectors.toMap(o1 -> o1.getString("enumnumber"), o1 -> o1.getString("enumname")));
                metricEnumMap.put( metricMemberId,enumMap );
            }
            String strVal = value.toString();
            // The value is first treated as an enum number. With entries {"1"->"High"}, "1" stores
            // "High". "High" is not a number but is a known name, so it is stored as is. "3"
            // matches neither and throws.
            String enumname = enumMap.get(strVal);
            if (enumname!=null) {
                cell.setValue(KDValue.valueOf(enumMap.get(strVal)));
            } else {
                if (!enumMap.containsValue(strVal)) {
                    throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内","DataIntegrationDataService_11","epm-eb-business",strVal));
                }
                cell.setValue(KDValue.valueOf(strVal));
            }
        } else {

            // Every data type other than date, text and enum ends up here as a number. For
            // example, "12.50" becomes BigDecimal 12.50, while "" or "abc" throws
            // NumberFormatException, which is rethrown as a KDBizException.
            try {
                BigDecimal decimal;
                if (value instanceof BigDecimal) {
                    decimal = (BigDecimal) value;
                } else {
                    decimal = new BigDecimal(value.toString());
                }
                cell.setValue(KDValue.valueOf(decimal));
            } catch (NumberFormatException e) {
                throw new KDBizException(ResManager.loadResFormat("数值转换出错：%1。", "DataIntegrationDataService_8", "epm-eb-business", value));
            }
        }
        cells.add(cell);
    }

    private List<IKDCell> mutipleMetricConvert(List<DataIntegrationMetricMap> metMapList, int metricPos, Dimension metricDim, Map<String, String> row, String[] members) {
        List<IKDCell> metricCells = new ArrayList<>(metMapList.size());
        for (DataIntegrationMetricMap metricMap : metMapList) {
            // Cloning leaves the caller's members unchanged and gives each mapping its own array
            // with only the metric slot replaced by the mapping's target.
            String[] mems = ArrayUtils.clone(members);
            mems[metricPos] = metricMap.getMetrictarget();
            String valueField = metricMap.getMetricsource();
            String value = getFieldValue(row, valueField);
            // The first value that fails conversion throws, so no partial list is returned.
            metricSingleMapper(metricCells, value, mems, metricPos, metricDim);
        }
        return metricCells;
    }
}
