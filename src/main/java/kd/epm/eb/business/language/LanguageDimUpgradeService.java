package kd.epm.eb.business.language;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Micro-service "LanguageDimUpgradeService" (epm/eb): prepares one model's multi-language names around an
 * upgrade. The model's empty name/description columns are filled from their zh_CN language rows (see
 * {@link LanguageUpgradeService}), so the rows an upgrade writes or reads carry their names.
 * The outcome is reported in the result (success, log, errorInfo) rather than thrown, as an upgrade hook.
 */
public class LanguageDimUpgradeService {

    private static final Log log = LogFactory.getLog(LanguageDimUpgradeService.class);

    /**
     * @param modelId the model id (as text); the other arguments (data-route key, SQL file, version) are not used
     */
    public Map<String, Object> beforeExecuteSqlWithResult(String modelId, String dbKey, String sqlFileName, String version) {
        // Insertion order keeps success as the first key of the result.
        Map<String, Object> result = new LinkedHashMap<>(4);
        Long id = IDUtils.toLong(modelId);
        // An id that IDUtils.isNull accepts reports failure without running the upgrade.
        if (IDUtils.isNull(id)) {
            result.put("success", Boolean.FALSE);
            result.put("errorInfo", "modelId is null");
            return result;
        }
        // Any exception is caught so that the caller always gets a result map, never a throw.
        try {
            LanguageUpgradeService.get().upgrade(Collections.singleton(id));
            result.put("success", Boolean.TRUE);
            result.put("log", "language upgrade done, model " + id);
        } catch (Exception e) {
            // The full stack trace goes only to the log; the result carries just the message.
            log.error("LanguageDimUpgradeService-error", CommonServiceHelper.getStackTraceStr(e));
            result.put("success", Boolean.FALSE);
            // String.valueOf turns a null message into the text "null" rather than a null value.
            result.put("errorInfo", String.valueOf(e.getMessage()));
        }
        return result;
    }
}
