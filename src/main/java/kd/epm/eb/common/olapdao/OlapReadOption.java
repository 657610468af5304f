/*
 * Carries one read option, excludeNull, as a Boolean that stays null until set, so unset differs
 * from false.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * Options of a cube read.
 */
public class OlapReadOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean excludeNull;

    public Boolean getExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(Boolean excludeNull) {
        this.excludeNull = excludeNull;
    }
}
