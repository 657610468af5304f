/*
 * Carries one user's id, number and name as a plain serializable holder; each field stays null
 * until its setter runs, and no setter checks its value.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * A user: id, number and name.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so an unset id reads as null rather than zero.
     */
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
