package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Shared steps of creating and submitting approval bills.
 */
public class ApproveBillCommon {

    /** the approval bill entity */
    public static final String APPROVE_BILL = "eb_approvebill";

    private ApproveBillCommon() {
    }

    /** Records a failed check on the operation result: the result is no longer a success. */
    public static void addErrIntoResult(String title, String message, OperationResult result) {
        // With a null result the failure is dropped without notice.
        if (result == null) {
            return;
        }
        // Empty error code and no data entity pk; only the title and message identify the error.
        OperateErrorInfo info = new OperateErrorInfo("", message, null);
        info.setTitle(title);
        result.addErrorInfo(info);
        result.setSuccess(false);
        // The result's message becomes that of the last error added, replacing earlier ones.
        result.setMessage(message);
    }

    /** The form the approval bills of the submission are made on. */
    public static String getFormId(ApproveBillSubMitInfo info) {
        // Always eb_approvebill, whatever the submission.
        return APPROVE_BILL;
    }

    /** The org member the reports are submitted for, in the given view (null: the default view). */
    public static Member getOrgMember(ApproveBillSubMitInfo info, Long viewId) {
        // Null when the submission, its dimensions or its model is missing, so callers must handle
        // a missing member.
        if (info == null || info.getSubmitDims() == null || info.getSubmitDims().getModelId() == null) {
            return null;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(info.getSubmitDims().getModelId());
        // An explicit view takes precedence over the one the submission carries.
        Long view = viewId != null ? viewId : info.getSubmitDims().getViewId();
        // The org id is looked up in the Entity dimension.
        return cache.getMember("Entity", view, info.getSubmitDims().getOrgId());
    }

    /** The templates of the reports, in report order. */
    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> rptTemps) {
        // A linked set drops duplicates and keeps first-seen order; reports without a template are
        // skipped.
        Set<Long> ids = new LinkedHashSet<>(16);
        if (rptTemps != null) {
            for (ApproveBillRptTemp temp : rptTemps) {
                if (temp.getTempId() != null) {
                    ids.add(temp.getTempId());
                }
            }
        }
        return ids;
    }

    /** The report processes of the reports made on the given template. */
    public static Set<Long> getRptIds(Collection<ApproveBillRptTemp> rptTemps, Long templateId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (rptTemps != null) {
            for (ApproveBillRptTemp temp : rptTemps) {
                // A null templateId takes every report; a report with no template never matches a
                // given id.
                if (temp.getRptId() != null && (templateId == null || templateId.equals(temp.getTempId()))) {
                    ids.add(temp.getRptId());
                }
            }
        }
        return ids;
    }

    /** The approval bills the report processes of the reports are in. */
    public static Set<Long> getApproveBillIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> rptIds = getRptIds(rptTemps, null);
        Set<Long> billIds = new LinkedHashSet<>(16);
        // With no reports the query is skipped.
        if (rptIds.isEmpty()) {
            return billIds;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_reportprocess", "id,approvebill",
                new QFilter[]{new QFilter("id", "in", rptIds)});
        for (DynamicObject row : rows) {
            // A value of 0 is taken as no bill and is left out.
            long billId = row.getLong("approvebill");
            if (billId != 0L) {
                billIds.add(billId);
            }
        }
        return billIds;
    }

    public static void log(String message, Log log) {
        // With a null log the message is dropped.
        if (log != null) {
            log.info(message);
        }
    }
}
