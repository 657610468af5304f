/*
 * A serializable bean holding an id, a number, a name, a long number, a range string, a view given
 * both by id and by number, and variable and prop flags. Every field is stored as given.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

/**
 * A member chosen for a rule's use scope: the member, the range around it, and the view it was chosen in.
 */
public class MemberCondition implements Serializable {
    /**
     * An explicit version id, so Java serialization does not derive one from the class shape.
     * Compatible field changes keep older streams readable as long as this value stays the same.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longnumber;
    /**
     * The range is kept as free text. This class does not parse or check it.
     */
    private String range;
    private Long viewIdLong;
    private String viewNumber;
    /**
     * variable and prop default to false and, unlike the boxed id and viewIdLong, can never be
     * null.
     */
    private boolean variable;
    private boolean prop;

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

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }
}
