/*
 * Names one cube cell by its member numbers in dimension order. equals and hashCode compare the
 * arrays element by element, so two metas with the same members match as map keys. A null array
 * becomes an empty one, and then getKey gives an empty string.
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.util.Arrays;

import kd.epm.eb.olap.api.metadata.IKDCellMeta;

public class KDCellMeta implements IKDCellMeta, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SEPARATOR = "!";

    private final String[] number;

    public KDCellMeta(String[] number) {
        this.number = number == null ? new String[0] : number;
    }

    public static KDCellMeta of(String[] number) {
        return new KDCellMeta(number);
    }

    @Override
    public String[] getNumber() {
        return number;
    }

    /**
     * The member numbers joined with "!", e.g. "A!B!C".
     */
    @Override
    public String getKey() {
        // String.join writes a null member as "null", so [A, null] gives "A!null".
        return String.join(SEPARATOR, Arrays.asList(number));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KDCellMeta && Arrays.equals(number, ((KDCellMeta) o).number);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(number);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
