/*
 * One value of a custom property: its own id, number and name, plus the property it belongs to.
 */
package kd.epm.eb.common.entity.property;

public class CustomPropertyValue {
    private Long id;
    private String name;
    private String number;
    /**
     * Holds the whole CustomProperty object, not just its id; null until set.
     */
    private CustomProperty prop;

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

    public CustomProperty getProp() {
        return prop;
    }

    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }

}
