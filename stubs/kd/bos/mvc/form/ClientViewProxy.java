// Stand-in for the host platform's client proxy of a view.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** Records the actions sent to the client, in order. */
public class ClientViewProxy implements IClientViewProxy {

    private final List<Map<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String action, Object param) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("action", action);
        a.put("param", param);
        actions.add(a);
    }

    @Override
    public void preInvokeControlMethod(String controlKey, String methodName, Object[] args) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("key", controlKey);
        param.put("methodName", methodName);
        param.put("args", args);
        addAction("InvokeControlMethod", param);
    }

    @Override
    public List<Map<String, Object>> getActions() {
        return new ArrayList<>(actions);
    }
}
