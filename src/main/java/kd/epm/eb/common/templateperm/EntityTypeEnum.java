package kd.epm.eb.common.templateperm;

public enum EntityTypeEnum {
    DEFINED_PROPERTY,
    ENTITY;
}
