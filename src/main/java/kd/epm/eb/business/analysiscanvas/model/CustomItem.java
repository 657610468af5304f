/*
 * One canvas component: identity fields, the configuration object c, which is created when first
 * read, and a result code with a message. isSuccess reads the code and message, and reset clears
 * them.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 画布上的一个组件：id、名称、类型、配置 c（各类型的业务模型放在 c 的对应键下），
 * 以及本次计算的结果码 code 与提示 msg（code 为空或 0 表示成功）。
 */
public class CustomItem {

    private String id;

    private String name;

    private String type;

    private JSONObject c;

    private Integer code;

    private String msg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getC() {
        // Created on first read so callers can put keys into c without a null check; the new
        // object is kept, so later reads return the same instance.
        if (c == null) {
            c = new JSONObject();
        }
        return c;
    }

    public void setC(JSONObject c) {
        this.c = c;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 本次计算是否成功（没有记录错误码）。
     */
    public boolean isSuccess() {
        // Null and 0 both count as success; any other code, such as 1, makes this false.
        return code == null || code == 0;
    }

    /**
     * 清除上一次计算留下的结果码与提示，前端回传的旧状态不参与本次计算。
     */
    public void reset() {
        this.code = null;
        this.msg = null;
    }
}
