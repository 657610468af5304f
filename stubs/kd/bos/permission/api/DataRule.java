// Stand-in for the host platform's type kd.bos.permission.api.DataRule.
package kd.bos.permission.api;

import java.io.Serializable;

/** A data rule limiting which objects of an entity an operation may see. */
public class DataRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;

    public DataRule(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
