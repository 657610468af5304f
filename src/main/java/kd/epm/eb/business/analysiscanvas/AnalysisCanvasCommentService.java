/*
 * Deletes the comment rows of eb_analysiscanvas_comment that belong to the given boxes; the
 * service is a singleton created on the first getInstance call through its holder class.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 沙盘评论表 eb_analysiscanvas_comment。
 */
public class AnalysisCanvasCommentService {

    private static final String ENTITY_NAME = "eb_analysiscanvas_comment";

    private static class InnerClass {
        private static final AnalysisCanvasCommentService instance = new AnalysisCanvasCommentService();
    }

    public static AnalysisCanvasCommentService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasCommentService() {
    }

    /**
     * 删除这些沙盘下的全部评论。
     */
    public void deleteByBox(List<Long> boxIds) {
        // A null or empty list returns without issuing a delete.
        if (CollectionUtils.isEmpty(boxIds)) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("boxid", "in", boxIds)});
    }
}
