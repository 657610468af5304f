package kd.epm.eb.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree of members known by id and number.
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final List<IDNumberTreeNode> children = new ArrayList<>();

    public IDNumberTreeNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void addChild(IDNumberTreeNode child) {
        // A null child is ignored, so the child list never holds null.
        if (child != null) {
            children.add(child);
        }
    }

    /** Every node under this one, at any depth. */
    public List<IDNumberTreeNode> getAllChildren() {
        List<IDNumberTreeNode> all = new ArrayList<>();
        for (IDNumberTreeNode c : children) {
            all.add(c);
            all.addAll(c.getAllChildren());
        }
        return all;
    }
}
