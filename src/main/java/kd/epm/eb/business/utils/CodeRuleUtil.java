/*
 * Looks up the platform code-rule service by name and returns the number it produces for the given
 * entity and data object, passing null as the third argument.
 */
package kd.epm.eb.business.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

public class CodeRuleUtil {

    public static String getCodeRuleNumber(String entity, DynamicObject dy){
        ICodeRuleService icr = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return icr.getNumber(entity, dy,null);
    }

}
