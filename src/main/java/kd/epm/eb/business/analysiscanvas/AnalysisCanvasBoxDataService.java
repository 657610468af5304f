/*
 * Reads, saves and deletes the component data rows of eb_analysiscanvas_data, one row per box and
 * item id, with the component's JSON in data. Rows are looked up by boxid, optionally narrowed to
 * item ids. querySandboxData returns models that carry their row id, which save then uses to
 * overwrite that row. deleteByBoxIdAndItemIds can remove every other row for those items by
 * passing the kept models as an exclusion list. The class is a lazily created singleton obtained
 * through getInstance.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 沙盘组件数据表 eb_analysiscanvas_data：每个沙盘、每个组件一行，data 存组件的 JSON。
 */
public class AnalysisCanvasBoxDataService {

    private static final Log log = LogFactory.getLog(AnalysisCanvasBoxDataService.class);

    private static final String ENTITY_NAME = "eb_analysiscanvas_data";

    private static final String FIELDS = "id,canvasid,boxid,itemid,data";

    /**
     * Holder class: the instance is created when getInstance first touches InnerClass, and class
     * initialization runs that creation once.
     */
    private static class InnerClass {
        private static final AnalysisCanvasBoxDataService instance = new AnalysisCanvasBoxDataService();
    }

    public static AnalysisCanvasBoxDataService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasBoxDataService() {
    }

    /**
     * 新建一条（未保存的）沙盘组件数据。
     */
    public AnalysisCanvasBoxData buildModel(Long canvasId, Long boxId, String itemId, String data) {
        // The returned model has no id, so save inserts it as a new row.
        AnalysisCanvasBoxData model = new AnalysisCanvasBoxData();
        model.setCanvasId(canvasId);
        model.setBoxId(boxId);
        model.setItemId(itemId);
        model.setData(data);
        return model;
    }

    /**
     * 沙盘下全部组件数据：组件 id -> 数据 JSON。
     */
    public Map<String, String> load(Long boxId) {
        // Only boxid filters the rows and canvasid is ignored; with duplicate rows for one item,
        // HashMap.put keeps the last one read.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("boxid", "=", boxId)});
        Map<String, String> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            result.put(row.getString("itemid"), row.getString("data"));
        }
        return result;
    }

    /**
     * 沙盘下指定组件的数据：组件 id -> 数据对象。
     */
    public Map<String, AnalysisCanvasBoxData> querySandboxData(Long boxId, List<String> itemIds) {
        // A null or empty item list returns an empty map without querying.
        if (CollectionUtils.isEmpty(itemIds)) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("boxid", "=", boxId).and(new QFilter("itemid", "in", itemIds))});
        // LinkedHashMap keeps the order the rows came back in, not the order of itemIds; items
        // with no row are simply absent from the map.
        Map<String, AnalysisCanvasBoxData> result = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            AnalysisCanvasBoxData model = transToModel(row);
            // one row per item is expected; a duplicate keeps the first one read
            result.putIfAbsent(model.getItemId(), model);
        }
        return result;
    }

    /**
     * 删除沙盘下这些组件的数据行，keepList 中（已有 id）的行保留，用于清掉重复或失效的行。
     */
    public void deleteByBoxIdAndItemIds(Long boxId, List<String> itemIds, List<AnalysisCanvasBoxData> keepList) {
        if (CollectionUtils.isEmpty(itemIds)) {
            return;
        }
        // Only models that already have an id count, so unsaved models add nothing here. Example:
        // keepList ids {7, 9} deletes every row of the box for these items except ids 7 and 9.
        Set<Long> keepIds = keepList == null ? new java.util.HashSet<>(0) : keepList.stream()
                .map(AnalysisCanvasBoxData::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        QFilter filter = new QFilter("boxid", "=", boxId).and(new QFilter("itemid", "in", itemIds));
        // With nothing to keep, the not in clause is left out and every row of these items in the
        // box is deleted.
        if (!keepIds.isEmpty()) {
            filter = filter.and(new QFilter("id", "not in", keepIds));
        }
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{filter});
    }

    /**
     * 删除这些沙盘的全部组件数据。
     */
    public void deleteByBox(List<Long> boxIds) {
        // A null or empty list returns before any delete is issued.
        if (CollectionUtils.isEmpty(boxIds)) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("boxid", "in", boxIds)});
    }

    /**
     * 保存：无 id 的新建并取得新 id，有 id 的覆盖原行。
     */
    public void save(List<AnalysisCanvasBoxData> models) {
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(models.size());
        for (AnalysisCanvasBoxData model : models) {
            DynamicObject obj = null;
            // A model with an id is loaded first so that its row is updated; if that id no longer
            // exists in the table, a new row is created carrying the same id.
            if (!IDUtils.isNull(model.getId())) {
                obj = BusinessDataServiceHelper.loadSingle(model.getId(), ENTITY_NAME);
            }
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                // Only a missing id gets a new global id, and it is written back to the model so
                // the caller holds the saved row's id.
                if (IDUtils.isNull(model.getId())) {
                    model.setId(GlobalIdUtil.genGlobalLongId());
                }
                obj.set("id", model.getId());
            }
            obj.set("canvasid", model.getCanvasId());
            obj.set("boxid", model.getBoxId());
            obj.set("itemid", model.getItemId());
            obj.set("data", model.getData());
            objects.add(obj);
        }
        // All rows are saved in one call; a runtime failure is logged with its stack trace and
        // rethrown as KDBizException carrying only the message.
        try {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    private AnalysisCanvasBoxData transToModel(DynamicObject row) {
        AnalysisCanvasBoxData model = new AnalysisCanvasBoxData();
        model.setId(row.getLong("id"));
        model.setCanvasId(row.getLong("canvasid"));
        model.setBoxId(row.getLong("boxid"));
        model.setItemId(row.getString("itemid"));
        model.setData(row.getString("data"));
        return model;
    }
}
