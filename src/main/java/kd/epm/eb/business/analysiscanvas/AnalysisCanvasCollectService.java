/*
 * Maintains the category-to-canvas links in eb_analysiscanvas_cmp. queryCanvasIdByCate lists the
 * canvases linked to the given categories. save moves canvases into one category: it deletes their
 * links to the old categories and to the target category, then inserts one new link for each entry
 * in the list.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 画布与分类的归属关系 eb_analysiscanvas_cmp：每行一个画布（canvas）挂在一个分类（cate）下。
 */
public class AnalysisCanvasCollectService {

    private static final String ENTITY_NAME = "eb_analysiscanvas_cmp";

    private static class InnerClass {
        private static final AnalysisCanvasCollectService instance = new AnalysisCanvasCollectService();
    }

    public static AnalysisCanvasCollectService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasCollectService() {
    }

    /**
     * 这些分类下的画布 id（去重，按查询顺序）。
     */
    public List<Long> queryCanvasIdByCate(List<Long> cateIds) {
        if (CollectionUtils.isEmpty(cateIds)) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, "canvas",
                new QFilter[]{new QFilter("cate", "in", cateIds)});
        // LinkedHashSet drops a canvas that is linked to more than one of the categories and keeps
        // first-seen order.
        Set<Long> canvasIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            canvasIds.add(row.getLong("canvas"));
        }
        return new ArrayList<>(canvasIds);
    }

    /**
     * 把画布移到分类 cateId 下：先删除这些画布在 oldCateIds 下的关系，再建立新的关系。
     */
    public void save(Long cateId, List<Long> canvasIds, List<Long> oldCateIds) {
        // Old links are removed first; if canvasIds is empty, the filter is on category alone, so
        // every link of the old categories is deleted, not just links of moved canvases.
        if (CollectionUtils.isNotEmpty(oldCateIds)) {
            QFilter oldFilter = new QFilter("cate", "in", oldCateIds);
            if (CollectionUtils.isNotEmpty(canvasIds)) {
                oldFilter = oldFilter.and(new QFilter("canvas", "in", canvasIds));
            }
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{oldFilter});
        }
        // With no canvases there is nothing to insert after the cleanup.
        if (CollectionUtils.isEmpty(canvasIds)) {
            return;
        }
        // a canvas already under the target category keeps its single row
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("cate", "=", cateId)
                .and(new QFilter("canvas", "in", canvasIds))});
        // Builds one row per list entry, so a canvas id listed twice gets two rows.
        DynamicObject[] objects = new DynamicObject[canvasIds.size()];
        for (int i = 0; i < canvasIds.size(); i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            obj.set("cate", cateId);
            obj.set("canvas", canvasIds.get(i));
            objects[i] = obj;
        }
        SaveServiceHelper.save(objects);
    }
}
