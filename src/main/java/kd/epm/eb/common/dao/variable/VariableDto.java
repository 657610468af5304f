/*
 * Holds the id, number, name and view number of one variable. There is no constructor beyond the
 * default, so each field is null until its setter runs.
 */
package kd.epm.eb.common.dao.variable;

import java.io.Serializable;

/**
 * A variable of a model and the view it is taken in.
 */
public class VariableDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * A view number in String form; null until setViewNum is called.
     */
    private String viewNum;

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

    public String getViewNum() {
        return viewNum;
    }

    public void setViewNum(String viewNum) {
        this.viewNum = viewNum;
    }
}
