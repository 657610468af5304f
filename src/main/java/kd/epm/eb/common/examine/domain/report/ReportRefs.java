package kd.epm.eb.common.examine.domain.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * Reading stored check report values.
 */
final class ReportRefs {

    private ReportRefs() {
    }

    /** The id of a reference (an object or a plain id); null when empty. */
    static Long id(Object value) {
        // A loaded object gives its primary key, parsed through its text form, so a non-numeric
        // key throws NumberFormatException.
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : Long.valueOf(String.valueOf(pk));
        }
        if (value == null || "".equals(value)) {
            return null;
        }
        // Numbers are truncated, so 12.7 gives 12. Text must be a whole number such as "123", or
        // parsing throws.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }

    /** The result of that stored index; null when unknown. */
    static ExamineCheckResultEnum result(String index) {
        for (ExamineCheckResultEnum e : ExamineCheckResultEnum.values()) {
            // Compares as text, so "50" matches NoPass; a null or padded index such as " 50"
            // matches nothing.
            if (String.valueOf(e.getIndex()).equals(index)) {
                return e;
            }
        }
        return null;
    }
}
