/*
 * Holds one variable of an analysis report document: its id, name, number, key and type. All five
 * fields start as null, and varType is a plain string that nothing here checks.
 */
package kd.epm.eb.common.analysereport;

public class AnalyseWebOfficeVarEntity {
    private Long id;
    private String name;
    private String number;
    private String varKey;
    private String varType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVarKey() {
        return varKey;
    }

    public void setVarKey(String varKey) {
        this.varKey = varKey;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

}
