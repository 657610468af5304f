// Stand-in for the host platform's type kd.bos.form.CloseCallBack.
package kd.bos.form;

import java.io.Serializable;

/** Names the plugin and the action told when a form opened from it closes. */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;


    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
