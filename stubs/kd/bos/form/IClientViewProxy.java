// Stand-in for the host platform's type kd.bos.form.IClientViewProxy.
package kd.bos.form;

import java.util.List;
import java.util.Map;

/** The actions sent to the client of a view (download a file, open a url...). */
public interface IClientViewProxy {
    void addAction(String action, Object param);

    /** Asks the client to call a method of a control before the page is drawn. */
    void preInvokeControlMethod(String controlKey, String methodName, Object[] args);

    /** The actions added, each as a map with "action" and "param". */
    List<Map<String, Object>> getActions();
}
