// Stand-in for the host platform's type kd.bos.service.ServiceFactory.
package kd.bos.service;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Gives platform services by name. */
public class ServiceFactory {

    public static Object getService(String serviceName) {
        if ("ICodeRuleService".equals(serviceName)) {
            return CodeRuleServiceHelper.getService();
        }
        throw new IllegalArgumentException("no service " + serviceName);
    }
}
