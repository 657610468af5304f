// Stand-in for the host platform's type kd.bos.servicehelper.coderule.CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Code rules, read from "bos_coderule" (bizobject: the entity number; prefix; seqlength: digits of
 * the serial number; currentseq: the last serial drawn). A number is the prefix and the next
 * serial, zero-padded: prefix "M", length 4 gives "M0001", "M0002"...
 */
public class CodeRuleServiceHelper {

    public static final String CODE_RULE = "bos_coderule";

    private static final ICodeRuleService SERVICE = new ICodeRuleService() {
        @Override
        public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
            return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
        }

        @Override
        public String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
            return CodeRuleServiceHelper.readNumber(entityNumber, dataEntity, orgId);
        }
    };

    public static ICodeRuleService getService() {
        return SERVICE;
    }

    private static DynamicObject rule(String entityNumber) {
        DynamicObject row = QueryServiceHelper.queryOne(CODE_RULE, "id", new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), CODE_RULE);
    }

    private static String format(DynamicObject rule, long seq) {
        String prefix = rule.getString("prefix");
        int length = rule.getInt("seqlength");
        StringBuilder digits = new StringBuilder(String.valueOf(seq));
        while (digits.length() < length) {
            digits.insert(0, '0');
        }
        return (prefix == null ? "" : prefix) + digits;
    }

    /**
     * The dataEntity and orgId arguments are ignored here, so the number is only the prefix and
     * the next stored serial, whereas the platform's code rules can also build segments from the
     * bill's fields and its org.
     */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            return null;
        }
        long next = rule.getLong("currentseq") + 1;
        rule.set("currentseq", next);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return format(rule, next);
    }

    public static synchronized String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule == null ? null : format(rule, rule.getLong("currentseq") + 1);
    }
}
