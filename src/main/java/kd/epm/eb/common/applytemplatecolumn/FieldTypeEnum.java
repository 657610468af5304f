package kd.epm.eb.common.applytemplatecolumn;

/**
 * Field kinds of apply template entry columns.
 */
public enum FieldTypeEnum {
    /**
     * Renaming a constant changes what its name() and valueOf() give.
     */
    BaseDataField,
    Boolean,
    Date,
    DateTime,
    EnumField,
    IntField,
    LongText,
    NumberField,
    TextField;
}
