/*
 * The two patterns a RangeF7Param can carry in its pattern field.
 */
package kd.epm.eb.common.entity.memberF7;

public enum F7PatternEnum {
    FLOAT,
    NORANGE;
}
