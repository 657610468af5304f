/*
 * Mutable holder of an id, a name and a code, with no logic; it does not override equals, so two
 * instances are equal only when they are the same object.
 */
package kd.epm.eb.business.bailorg.entity;

/**
 * 简单对象：id、名称、编码。
 */
public class SimpleObject {

    private Long id;

    private String name;

    private String number;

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

    public SimpleObject() {
    }

    /**
     * Arguments are taken in the order id, name, then number.
     */
    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }
}
