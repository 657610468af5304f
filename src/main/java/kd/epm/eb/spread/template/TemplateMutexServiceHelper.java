package kd.epm.eb.spread.template;

/**
 * Names the edit mutex of templates: its class name tags the queries made while a template is
 * held for editing.
 */
public final class TemplateMutexServiceHelper {

    /**
     * Has no instances, and carries no state or behaviour.
     */
    private TemplateMutexServiceHelper() {
    }
}
