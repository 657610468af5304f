/*
 * Serializable IDimension with an id, a number and a name. It is built empty and filled through
 * setters, or all at once through the three-argument constructor; toString gives the number.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

public class DefaultDimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    public DefaultDimension() {
    }

    /**
     * Arguments are stored as given, in the order id, number, name; nothing is checked, so nulls
     * are kept.
     */
    public DefaultDimension(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return number;
    }
}
