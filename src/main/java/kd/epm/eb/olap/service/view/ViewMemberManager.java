package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Writes view members (eb_viewmember) and keeps the model's member cache in step with them.
 */
public class ViewMemberManager {

    private static final Log log = LogFactory.getLog(ViewMemberManager.class);

    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    /**
     * Places the members into a view as they stand in the dimension (same number, level, long
     * number and parent) and saves them.
     */
    public void insertViewMemberToRawView2(Long modelId, String dimNumber, Long viewId, List<DimensionViewMember> members) {
        // Nothing to insert: no save, and the model cache is kept.
        if (members == null || members.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long dimensionId = modelCache.getDimension(dimNumber).getId();
        List<DynamicObject> rows = new ArrayList<>(members.size());
        // One modify time for every row of this call.
        Date now = new Date();
        for (DimensionViewMember m : members) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            // A nonzero id is kept; otherwise the row goes without one.
            if (m.getId() != null && m.getId() != 0L) {
                row.set("id", m.getId());
            }
            row.set("number", m.getNumber());
            // The shown number falls back to the number.
            row.set("shownumber", m.getShowNumber() == null ? m.getNumber() : m.getShowNumber());
            row.set("name", m.getName());
            row.set("model", modelId);
            row.set("dimension", dimensionId);
            row.set("view", viewId);
            row.set("memberid", m.getMemberId());
            row.set("parent", m.getParentId());
            row.set("level", m.getLevel());
            row.set("dseq", m.getDseq());
            row.set("longnumber", m.getLongNumber());
            row.set("modifydate", now);
            row.set("status", "C");
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Rows line up with members by position, so each member gets back the id of its saved row.
        for (int i = 0; i < members.size(); i++) {
            members.get(i).setViewMemberId(rows.get(i).getLong("id"));
        }
        // Dropped after the save so the next read loads the new members.
        ModelCacheContext.remove();
    }

    /**
     * After members of a dimension were saved or removed: the cached model is dropped so the next
     * read loads the members as stored. The cube needs no declaration of members: cells are keyed
     * by member number.
     */
    public void syncOlapData(SaveMemberContext ctx) {
        if (ctx == null) {
            // No context: nothing is logged, and the cache is kept.
            return;
        }
        log.info("sync members of dimension " + ctx.getDimNumber() + " from " + ctx.getMemberModel());
        ModelCacheContext.remove();
    }

    /**
     * Members removed from a dimension: the cached model is dropped; their cells stay in the cube
     * until they are overwritten.
     */
    public void delOlapMember(Collection<String> memberNumbers, String dimNumber, IModelCacheHelper modelCache) {
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            // No members: the cache is kept.
            return;
        }
        log.info("remove members " + memberNumbers + " of dimension " + dimNumber);
        ModelCacheContext.remove();
    }
}
