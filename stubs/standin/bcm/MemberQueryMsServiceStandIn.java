// Stand-in for the outside consolidation product's micro-service fi/bcm MemberQueryMsService: the ids of the
// members of a dimension of a consolidation model, from the store (bcm_model, bcm_dimension and the member entity
// of the dimension's "memberform"); the stand-in keeps no member permissions, so every member is readable.
// Registered in outside-services.properties in stubs/.
package standin.bcm;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberQueryMsServiceStandIn {

    /** params: modelNum, dimNum (also permType, userId, schemeNum). Null when the model or dimension is unknown. */
    public Set<Long> queryMembers(String paramsJson) {
        JSONObject params = JSON.parseObject(paramsJson);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                new QFilter[]{new QFilter("number", "=", params.getString("modelNum"))});
        if (model == null) {
            return null;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,memberform", new QFilter[]{
                new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", params.getString("dimNum"))});
        if (dim == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query(dim.getString("memberform"), "id",
                new QFilter[]{new QFilter("dimension", "=", dim.getLong("id"))})) {
            ids.add(m.getLong("id"));
        }
        return ids;
    }
}
