/*
 * Singleton that writes an operation log entry through OperationLogUtil. The entry is tagged with
 * the form view's app id and the name of its model's entity.
 */
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.OperationLogUtil;

public class AnalysisLogService {
    private static class InnerClass {
        private static final AnalysisLogService instance = new AnalysisLogService();
    }

    public static AnalysisLogService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisLogService() {
    }

    /**
     * Returns silently when there is no view or no app id. The third argument to
     * OperationLogUtil.log is always passed as null.
     */
    public void writeOperateLog(IFormView formView, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String[] opDescArgs) {
        if (formView == null || formView.getFormShowParameter().getAppId() == null) {
            return;
        }
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(), formView.getModel().getDataEntityType().getName(), null, opKey, opName, opDesc, opDescArgs);
    }
}
