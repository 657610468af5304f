package kd.epm.eb.common.templateperm;

public enum UserTypeEnum {
    ;
}
