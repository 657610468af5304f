/*
 * Names a property by id, number and name; all three start null and are set by the caller.
 */
package kd.epm.eb.common.dimension.property;

public class PropertyObj {
    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
