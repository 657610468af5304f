// Stand-in for the host platform's type kd.bos.entity.filter.FilterScheme.
package kd.bos.entity.filter;

import java.io.Serializable;

/** A saved filter scheme of a list: its id, name and the scheme text (JSON). */
public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String scheme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
