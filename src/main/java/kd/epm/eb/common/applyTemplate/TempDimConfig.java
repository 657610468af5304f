/*
 * Holds one dimension's setting on a template: dimension id and number, key, member id and number,
 * panel, flag, name and sign as plain strings, plus a variable flag. DimFlexInfo files it by
 * panel. A panel equal to the TempDimConfigType.COLDIM value puts it among the column dimensions;
 * any other value, null included, puts it among the hidden ones, keyed by dimension number.
 */
package kd.epm.eb.common.applyTemplate;

public class TempDimConfig {
    private String dimensionId;
    private String dimensionNumber;
    private String key;
    private String memberId;
    private String memberNumber;
    /**
     * Compared by exact string equality, case included, with TempDimConfigType values.
     */
    private String panel;
    /**
     * Primitive, so false until set.
     */
    private boolean var;
    private String flag;
    private String name;
    private String sign;

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
