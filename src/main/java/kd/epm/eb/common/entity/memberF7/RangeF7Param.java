package kd.epm.eb.common.entity.memberF7;

import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.bos.form.CloseCallBack;
public class RangeF7Param {
    private CloseCallBack closeCallBack;
    private F7PatternEnum pattern;
    private boolean openProperty;
    private boolean needPermCheck;
    private DimMembPermType permType;

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public boolean isOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public boolean isNeedPermCheck() {
        return needPermCheck;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }
}
