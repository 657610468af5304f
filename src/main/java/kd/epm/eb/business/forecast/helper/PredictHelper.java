/*
 * Provides static helpers for forecasting: it hashes a cell's dimension member combination, parses
 * JSON settings into maps, and maps budget period numbers to frequency codes and first-day dates.
 * buildTimeList steps timestamps forward from a start point, and transTime2PeriodNumber turns such
 * timestamps back into period numbers of the same period type. getUnitSetting, getDataUnitMap and
 * getMetricUnit work as a chain: per-metric unit settings are parsed, each metric's unit is
 * resolved, and a lookup falls back to the "_Default_Unit" entry. No state is shared, and each
 * method works only on its arguments.
 */
package kd.epm.eb.business.forecast.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PredictHelper {

    /**
     * 将成员组合计算hash值
     *
     * @param cellDimMap 成员组合
     * @return 成员组合对应的hash值
     */
    public static Long calcDimHashId(List<Dimension> dimensionList, Map<String,String> cellDimMap){
        // Keeps only the hash half of genDimMemHash and drops the joined member string.
        return genDimMemHash(dimensionList, cellDimMap).getLeft();
    }

    public static Pair<Long,String> genDimMemHash(List<Dimension> dimensionList, Map<String,String> cellDimMap){
        // Members are joined in dimensionList order, so the same cell map gives the same string
        // only for the same dimension order. The budget period is excluded, so a cell hashes the
        // same across periods. Dimensions with no member or an empty member in cellDimMap are
        // skipped rather than leaving an empty slot. For example, dimensions [Entity,
        // BudgetPeriod, Metric] with Entity "E1" and Metric "M1" join to "E1,M1".
        String cellMembers = dimensionList.stream()
                .filter(dim -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber()))
                .map(dim -> cellDimMap.get(dim.getNumber()))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(","));
        // padToLong takes the first eight bytes of the SHA-256 digest, so the id carries 64 of the
        // 256 hash bits.
        Long dimHashId = Hashing.sha256().hashString(cellMembers, StandardCharsets.UTF_8).padToLong();
        return Pair.of(dimHashId,cellMembers);
    }

    /**
     * Copies the parsed object's entries into a new map. The cast is unchecked: values stay as
     * fastjson produced them (nested objects as JSONObject), whatever E the caller asks for.
     */
    public static <E> Map<String,E> json2Map(String json){
        JSONObject jsonObj = JSON.parseObject(json);
        return (Map) jsonObj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry->entry.getValue(), (oldValue, newValue)->newValue));
    }

    /**
     * Dimensions listed in View.NoViewDimNums are dropped. Each remaining value is converted to a
     * long view id through IDUtils.toLong.
     */
    public static Map<String,Long> getViewMap(String dimViewStr){
        JSONObject dimView = JSON.parseObject(dimViewStr);
        return dimView.entrySet().stream()
                .filter(entry-> !View.NoViewDimNums.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,entry-> IDUtils.toLong(entry.getValue())));
    }

    public static BigDecimal getDataUnit(String unitStr){
        // A blank unit is treated as "0", so the lookup key becomes "unit0".
        if(StringUtils.isBlank(unitStr)){
            unitStr = "0";
        }
        return MetricUtils.unitStr2BigDecimal("unit"+unitStr);
    }

    /**
     * Period type 1 gives "AS", 2 gives "CBMS" and 3 gives "QS". Any other type, or a number that
     * does not parse, falls back to "MS".
     */
    public static String getFreq(String periodNumber){
        BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(periodNumber);
        if(periodType == null){
            return "MS";
        }

        switch (periodType.getType()){
            case 1:
                // 年度
                return "AS";
            case 2:
                // 半年
                return "CBMS";
            case 3:
                // 季度
                return "QS";
            default:
                return "MS";
        }
    }


    public static List<String> transTime2PeriodNumber(List<Long> predIndex, Integer reqPeriodType){
        // A single default-zone Calendar is reused for every element; this works because the
        // stream is sequential. reqPeriodType must be non-null, because switching on a null
        // Integer throws NullPointerException.
        Calendar calendar = Calendar.getInstance();
        return predIndex.stream().map(timeMillis->{
            calendar.setTimeInMillis(timeMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            // Stays 0 for the yearly type, which has no sub-period.
            int period =0;
            BgPeriodHelper.PeriodType periodType;
            switch (reqPeriodType){
                case 1:
                    // 年
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, period);
                    break;
                case 2:
                    // 半年
                    period = month <= 6 ? 1 : 2;
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, period);
                    break;
                case 3:
                    // 季度
                    period = month <= 3 ? 1 : (month<=6 ? 2: (month<=9? 3 : 4));
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, period);
                    break;
                default:
                    // For monthly and any other type, the 1-based month is passed as the period,
                    // so August gives 8.
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, month);
                    break;
            }
            return BgPeriodHelper.toPeriodNumber(periodType);
        }).collect(Collectors.toList());
    }

    /**
     * The step is applied before each add, so the first element is one step after startPoint and
     * startPoint itself is not included. For example, a quarterly series starting in January with
     * length 3 gives April, July and October. periodType must be non-null.
     */
    public static List<Long> buildTimeList(Long startPoint, int length, Integer periodType){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startPoint);
        List<Long> timeList = new ArrayList<>(length);
        for(int i=0; i<length; i++){
             switch (periodType){
                 case 1:
                     // 年
                     calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                     break;
                 case 2:
                     // 半年
                     calendar.add(Calendar.MONTH, 6);
                     break;
                 case 3:
                     // 季
                     calendar.add(Calendar.MONTH, 3);
                     break;
                 default:
                     calendar.add(Calendar.MONTH, 1);
                     break;
             }
             timeList.add(calendar.getTimeInMillis());
        }
        return timeList;
    }

    /**
     * Turns a magnitude string into its localized display label loaded by resource key. Any other
     * magnitude, such as "1" or "100", gives an empty string. A null dataUnit throws
     * NullPointerException in the switch.
     */
    public static String getDataUnitStr(String dataUnit){
        String unit = "";
        switch (dataUnit){
            case "1000":
                unit = ResManager.loadKDString("千", "ForecastService_2", "epm-eb-business");
                break;
            case "10000":
                unit = ResManager.loadKDString("万", "ForecastService_3", "epm-eb-business");
                break;
            case "1000000":
                unit = ResManager.loadKDString("百万", "ForecastService_4", "epm-eb-business");
                break;
            case "100000000":
                unit = ResManager.loadKDString("亿", "ForecastService_5", "epm-eb-business");
                break;
            default:
        }
        return unit;
    }

    /**
     * Returns the power-of-ten exponent of the magnitude, for example "10000" gives 4.
     * Unrecognized magnitudes give 0.
     */
    public static int getDataUnitInt(String dataUnit){
        int unit = 0;
        switch (dataUnit){
            case "1000":
                // 千
                unit = 3;
                break;
            case "10000":
                // 万
                unit = 4;
                break;
            case "1000000":
                // 百万
                unit = 6;
                break;
            case "100000000":
                // 亿
                unit = 8;
                break;
            default:
        }
        return unit;
    }

    /**
     * Each value must be a JSONObject with at least one entry, and only its first entry is read.
     * That entry's key is parsed as a boolean (anything other than "true", ignoring case, gives
     * false), and its value is turned into a string. Example: {"M1":{"false":"10000"}} maps M1 to
     * (false, "10000"). An empty inner object throws NoSuchElementException.
     */
    public static Map<String, Pair<Boolean, String>> getUnitSetting(JSONObject unitSettingObj){
        return unitSettingObj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry->{
                    JSONObject valueObj = (JSONObject) entry.getValue();
                    Map.Entry<String, Object> valueEntry = valueObj.entrySet().iterator().next();
                    return Pair.of(Boolean.parseBoolean(valueEntry.getKey()),
                            valueEntry.getValue().toString());
                }, (oldValue, newValue)->newValue));
    }

    /**
     * The map always holds "_Default_Unit", set to dataUnitStr. For each metric, a true flag means
     * it follows dataUnitStr unchanged. A false flag means it uses the exponent of its own
     * magnitude, so (false, "10000") becomes "4". A setting keyed "_Default_Unit" would overwrite
     * the default.
     */
    public static Map<String, String> getDataUnitMap(Map<String, Pair<Boolean, String>> unitSetting, String dataUnitStr){
        Map<String, String> unitMap = new HashMap<>(16);
        unitMap.put("_Default_Unit", dataUnitStr);
        if(MapUtils.isEmpty(unitSetting)){
            return unitMap;
        }
        unitMap.putAll(unitSetting.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry->{
                    if(entry.getValue().getLeft()){
                        return dataUnitStr;
                    }else {
                        return String.valueOf(getDataUnitInt(entry.getValue().getRight()));
                    }
                }, (oldValue, newValue)->newValue)));
        return unitMap;
    }

    /**
     * Metrics without their own entry fall back to the "_Default_Unit" value.
     */
    public static String getMetricUnit(String metric, Map<String,String> dataUnitMap){
        String unit = dataUnitMap.get(metric);
        if(unit == null){
            unit = dataUnitMap.get("_Default_Unit");
        }
        return unit;
    }

    /**
     * Returns every calendar year from the start period's year through the end period's year, both
     * included. If start is after end, the loop never runs and the list is empty. If either number
     * cannot be parsed, the list is also empty.
     */
    public static List<Year> getYearList(String predStartNumber, String predEndNumber){
        Date startDate = periodNumberToDate(predStartNumber);
        Date endDate = periodNumberToDate(predEndNumber);

        if(startDate==null || endDate==null){
            return Collections.emptyList();
        }
        // DateUtils.parseDate uses the default time zone, so converting back through the same zone
        // keeps the year unchanged.
        LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        int startYear = startLocalDate.getYear();
        int endYear = endLocalDate.getYear();
        List<Year> yearList = new ArrayList<>(Math.max(0, endYear-startYear+1));
        for(int year = startYear; year <= endYear; ++year){
            yearList.add(Year.of(year));
        }
        return yearList;
    }


    /**
     * Maps a period number to the first day of its period. A year maps to January 1, a second
     * half-year to July 1, a quarter to the first day of its first month, and a month to its first
     * day. Type and period pairs not listed leave the result null. Parse failures are rethrown
     * wrapped in a RuntimeException.
     */
    public static Date periodNumberToDate(String number) {
        try {
            Date date = null;
            String format = "yyyy-MM-dd";
            BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(number);
            if (periodType == null) {
                return null;
            }

            int year = periodType.getYear();
            String dateStr;
            if (periodType.getType() == 1) {
                dateStr = year + "-01-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 2 && periodType.getPeriod() == 1) {
                dateStr = year + "-01-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 2 && periodType.getPeriod() == 2) {
                dateStr = year + "-07-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 3 && periodType.getPeriod() == 1) {
                dateStr = year + "-01-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 3 && periodType.getPeriod() == 2) {
                dateStr = year + "-04-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 3 && periodType.getPeriod() == 3) {
                dateStr = year + "-07-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 3 && periodType.getPeriod() == 4) {
                dateStr = year + "-10-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            } else if (periodType.getType() == 4) {
                // The month is not zero-padded, so July becomes "year-7-01". The numeric MM field
                // still accepts a single digit.
                dateStr = year + "-" + periodType.getPeriod() + "-01";
                date = DateUtils.parseDate(dateStr, new String[]{format});
            }
            return date;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
