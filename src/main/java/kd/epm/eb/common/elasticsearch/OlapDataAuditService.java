package kd.epm.eb.common.elasticsearch;

/**
 * Holds, per thread, the form id that the data changes of the running operation are audited under.
 */
public class OlapDataAuditService {

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    private final ThreadLocal<String> defaultFormId = new ThreadLocal<>();

    private OlapDataAuditService() {
    }

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    /**
     * Null removes this thread's entry. Otherwise the value stays on the thread after the
     * operation that set it.
     */
    public void setOperationContextDefaultFormId(String formId) {
        if (formId == null) {
            defaultFormId.remove();
        } else {
            defaultFormId.set(formId);
        }
    }

    public String getOperationContextDefaultFormId() {
        return defaultFormId.get();
    }
}
