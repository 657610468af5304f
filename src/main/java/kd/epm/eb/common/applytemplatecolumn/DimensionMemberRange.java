/*
 * One entry in a DimensionColumn's member range list: an id, number and name, a scope string and a
 * var flag, all null or false until set.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class DimensionMemberRange {
    /**
     * id is a String here, while DimensionColumn holds its dimension id as a long, so the two are
     * not directly comparable.
     */
    private String id;
    private String number;
    private String scope;
    private boolean var;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
