// Stand-in for the outside integration hub's micro-service isc/iscb IscMetaSchemaService: calls a service of a
// connected system. The hub keeps the parameters sent (with the service under "service") under the system's data
// source number and answers {"result": rows}, the number of data rows ("bgDatas") received. Registered in
// outside-services.properties in stubs/.
package standin.isc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class IscMetaSchemaServiceStandIn {

    public Map<String, Object> callService(String dsNumber, String service, Map<String, Object> params, Object options) {
        IntegrationHub.record("IscMetaSchemaService.callService(" + dsNumber + "," + service + "," + JSON.toJSONString(params) + ")");
        Map<String, Object> call = new HashMap<>(params);
        call.put("service", service);
        IntegrationHub.table(dsNumber).add(call);
        Object datas = params.get("bgDatas");
        Map<String, Object> result = new HashMap<>();
        result.put("result", datas instanceof Collection ? ((Collection<?>) datas).size() : 0);
        return result;
    }
}
