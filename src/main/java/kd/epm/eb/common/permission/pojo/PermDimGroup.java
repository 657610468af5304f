package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * A group of dimensions whose members are granted together.
 */
public class PermDimGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private List<String> dimNums;

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }
}
