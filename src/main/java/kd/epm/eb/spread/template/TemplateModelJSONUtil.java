/*
 * Builds TemplateModel or FixTemplateModel instances from JSON text parsed with fastjson.
 * parseITemplateModel chooses the model class from the text. fill then copies each top-level
 * section into the model through small converters for dimensions, members, viewpoints, headers,
 * partitions and area settings. objects and strings turn a missing array into an empty list, so
 * absent list sections become empty lists rather than nulls. Area settings also rebuild each
 * area's sheet cells with their user objects, which TemplateModel.sheetRelation later reads.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.AreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.RowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.PageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.ViewPointDimensionEntry;

/**
 * Reads a template model from its JSON text. The text holds templateBaseInfo, dimemsionViews,
 * pagemembentry, viewpointmembentry, areaRangeEntry, partitionSetting, areaRanges (whose presence,
 * or "fix": true, makes a fixed template) and formulaMap; dimensions are {id, number, name},
 * members {id, number, name, showNumber, longNumber, scope, type}.
 */
public final class TemplateModelJSONUtil {

    private TemplateModelJSONUtil() {
    }

    public static ITemplateModel parseITemplateModel(String json) {
        // Null or blank text gives null rather than an empty model.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject o = JSON.parseObject(json);
        // The model is fixed when "fix" is true or an "areaRanges" key exists, even with an empty
        // array; getBooleanValue reads a missing "fix" as false.
        boolean fix = o.getBooleanValue("fix") || o.containsKey("areaRanges");
        TemplateModel model = fix ? new FixTemplateModel() : new TemplateModel();
        fill(model, o);
        return model;
    }

    public static FixTemplateModel parseFixTemplateModel(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // Always fixed, whatever the text holds for "fix" or "areaRanges".
        FixTemplateModel model = new FixTemplateModel();
        fill(model, JSON.parseObject(json));
        return model;
    }

    private static void fill(TemplateModel model, JSONObject o) {
        JSONObject base = o.getJSONObject("templateBaseInfo");
        if (base != null) {
            // Base info is bound to BgTemplate by fastjson's bean mapping. Without this section it
            // stays unset, and getModelId then returns null.
            model.setTemplateBaseInfo(base.toJavaObject(BgTemplate.class));
        }
        JSONObject views = o.getJSONObject("dimemsionViews");
        if (views != null) {
            for (String k : views.keySet()) {
                // Views are put into the model's existing map, so matching keys are overwritten
                // and the others kept; getLong yields null for a missing or null value.
                model.getDimemsionViews().put(k, views.getLong(k));
            }
        }
        // Page, viewpoint and area lists are always replaced, empty when the section is absent, so
        // the model's loops over them do not meet null.
        List<IPageDimensionEntry> pages = new ArrayList<>(4);
        for (JSONObject e : objects(o.getJSONArray("pagemembentry"))) {
            pages.add(new PageDimensionEntry(dimension(e.getJSONObject("dimension")), members(e.getJSONArray("members"))));
        }
        model.setPagemembentry(pages);
        model.setViewpointmembentry(viewpoints(o.getJSONArray("viewpointmembentry")));
        JSONObject area = o.getJSONObject("areaRangeEntry");
        if (area != null) {
            AreaRangeEntry entry = new AreaRangeEntry();
            entry.setRowdimensions(dimensions(area.getJSONArray("rowdimensions")));
            entry.setColdimensions(dimensions(area.getJSONArray("coldimensions")));
            entry.setRowHeaders(headers(area.getJSONArray("rowHeaders")));
            entry.setColHeaders(headers(area.getJSONArray("colHeaders")));
            // getBooleanValue gives false when "metricInRow" is absent.
            entry.setMetricInRow(area.getBooleanValue("metricInRow"));
            model.setAreaRangeEntry(entry);
        }
        JSONObject ps = o.getJSONObject("partitionSetting");
        if (ps != null) {
            PartitionSetting setting = new PartitionSetting();
            setting.setRowPartition(partitions(ps.getJSONArray("rowPartition")));
            setting.setColPartition(partitions(ps.getJSONArray("colPartition")));
            JSONObject info = ps.getJSONObject("partitionInfo");
            if (info != null) {
                // Only the start position is read from partitionInfo.
                setting.setPartitionInfo(new IPartitionSetting.PartitionInfo(info.getString("startposition")));
            }
            model.setPartitionSetting(setting);
        }
        List<IMultiAreaSetting> areas = new ArrayList<>(2);
        for (JSONObject a : objects(o.getJSONArray("areaRanges"))) {
            areas.add(areaSetting(a));
        }
        model.setAreaRanges(areas);
        JSONObject formulas = o.getJSONObject("formulaMap");
        if (formulas != null) {
            // Each formula range maps to its own ordered map of string values. The model's map is
            // replaced only when formulaMap exists.
            Map<String, Map<String, String>> map = new LinkedHashMap<>(formulas.size() * 2);
            for (String k : formulas.keySet()) {
                JSONObject f = formulas.getJSONObject(k);
                Map<String, String> values = new LinkedHashMap<>(8);
                for (String fk : f.keySet()) {
                    values.put(fk, f.getString(fk));
                }
                map.put(k, values);
            }
            model.setFormulaMap(map);
        }
    }

    private static List<JSONObject> objects(JSONArray array) {
        // A null array yields an empty list, which lets every caller loop without checking.
        List<JSONObject> list = new ArrayList<>(array == null ? 0 : array.size());
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    static IDimension dimension(JSONObject o) {
        if (o == null) {
            return null;
        }
        // Missing keys come through as a null id, number or name.
        return new DefaultDimension(o.getLong("id"), o.getString("number"), o.getString("name"));
    }

    static List<IDimension> dimensions(JSONArray array) {
        List<IDimension> list = new ArrayList<>(4);
        for (JSONObject o : objects(array)) {
            list.add(dimension(o));
        }
        return list;
    }

    static IDimensionMember member(JSONObject o) {
        if (o == null) {
            return null;
        }
        DefaultDimMember m = new DefaultDimMember();
        m.setId(o.getLong("id"));
        m.setNumber(o.getString("number"));
        m.setName(o.getString("name"));
        m.setShowNumber(o.getString("showNumber"));
        m.setLongNumber(o.getString("longNumber"));
        // getIntValue makes a missing scope 0, while getInteger leaves a missing type null;
        // TemplateModel.isProperty compares that type with the property index.
        m.setScope(o.getIntValue("scope"));
        m.setType(o.getInteger("type"));
        return m;
    }

    static List<IDimensionMember> members(JSONArray array) {
        List<IDimensionMember> list = new ArrayList<>(8);
        for (JSONObject o : objects(array)) {
            list.add(member(o));
        }
        return list;
    }

    private static List<IViewPointDimensionEntry> viewpoints(JSONArray array) {
        List<IViewPointDimensionEntry> list = new ArrayList<>(4);
        for (JSONObject e : objects(array)) {
            list.add(new ViewPointDimensionEntry(dimension(e.getJSONObject("dimension")), member(e.getJSONObject("member"))));
        }
        return list;
    }

    private static List<IHeaderInfo> headers(JSONArray array) {
        List<IHeaderInfo> list = new ArrayList<>(4);
        for (JSONObject h : objects(array)) {
            // Headers keep only number, type and refDimension.
            list.add(new HeaderInfo(h.getString("number"), h.getString("type"), h.getString("refDimension")));
        }
        return list;
    }

    private static RowColPartition partition(JSONObject p) {
        RowColPartition partition = new RowColPartition();
        if (p == null) {
            // A null partition object still yields a RowColPartition, with none of its fields set
            // here.
            return partition;
        }
        List<IRowColDimensionEntry> entries = new ArrayList<>(4);
        for (JSONObject e : objects(p.getJSONArray("rowColDimensionEntries"))) {
            RowColDimensionEntry entry = new RowColDimensionEntry();
            entry.setDimension(dimension(e.getJSONObject("dimension")));
            entry.setMembers(members(e.getJSONArray("members")));
            // The boolean flags default to false, and defaultParentNum to null, when absent.
            entry.setFloat(e.getBooleanValue("float"));
            entry.setQuickAddNew(e.getBooleanValue("quickAddNew"));
            entry.setDefaultParentNum(e.getString("defaultParentNum"));
            entries.add(entry);
        }
        partition.setRowColDimensionEntries(entries);
        partition.setMetricDimMmebers(members(p.getJSONArray("metricDimMmebers")));
        return partition;
    }

    private static List<RowColPartition> partitions(JSONArray array) {
        List<RowColPartition> list = new ArrayList<>(2);
        for (JSONObject p : objects(array)) {
            list.add(partition(p));
        }
        return list;
    }

    private static MultiAreaSetting areaSetting(JSONObject a) {
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange(a.getString("areaRange"));
        area.setAreaViewpointmembentry(viewpoints(a.getJSONArray("areaViewpointmembentry")));
        area.setRowHeaders(headers(a.getJSONArray("rowHeaders")));
        area.setColHeaders(headers(a.getJSONArray("colHeaders")));
        area.setRowdims(strings(a.getJSONArray("rowdims")));
        area.setColdims(strings(a.getJSONArray("coldims")));
        // A missing floatOnWhere becomes -1 instead of getIntValue's default of 0.
        area.setFloatOnWhere(a.containsKey("floatOnWhere") ? a.getIntValue("floatOnWhere") : -1);
        List<MultiAreaSetting.FloatInfo> infos = new ArrayList<>(2);
        for (JSONObject f : objects(a.getJSONArray("floatInfos"))) {
            MultiAreaSetting.FloatInfo info = new MultiAreaSetting.FloatInfo();
            info.setPartition(partition(f.getJSONObject("partition")));
            info.setRangeType(f.getIntValue("rangeType"));
            info.setFilterTopItems(f.getBooleanValue("filterTopItems"));
            // Offsets and rangeType default to 0 when absent.
            info.setRow_offset(f.getIntValue("row_offset"));
            info.setRowEnd_offset(f.getIntValue("rowEnd_offset"));
            info.setCol_offset(f.getIntValue("col_offset"));
            infos.add(info);
        }
        area.setFloatInfos(infos);
        JSONObject sheetJson = a.getJSONObject("areaSheet");
        if (sheetJson != null) {
            Sheet sheet = new Sheet(sheetJson.getString("sheetName"));
            for (JSONObject c : objects(sheetJson.getJSONArray("cells"))) {
                // Each cell is fetched from the sheet by row and column, with missing coordinates
                // read as 0, then given its value and every user-object key. Keys such as
                // "dimnumber", "number" and "scope" are what TemplateModel.sheetRelation reads.
                ECell cell = sheet.getECell(c.getIntValue("row"), c.getIntValue("col"));
                cell.setValue(c.get("value"));
                JSONObject user = c.getJSONObject("userObject");
                if (user != null) {
                    for (String k : user.keySet()) {
                        cell.setUserObject(k, user.get(k));
                    }
                }
            }
            // An area without areaSheet keeps no sheet, and getReportRelationList then gives it an
            // entry only if it has float infos.
            area.setAreaSheet(sheet);
        }
        return area;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>(4);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // Elements are read with getString, so non-string items come back as their text
                // form.
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
