package kd.epm.eb.spread.template.headerarea;

/**
 * A header column or row of a data area: a dimension's members, or a property ("Property") of a
 * dimension.
 */
public interface IHeaderInfo {

    String getNumber();

    /**
     * The header kind as a string; the interface comment names "Property" as one value.
     */
    String getType();

    String getRefDimension();
}
