/*
 * Holds a flag for whether a referenced field is used, leaves reading that field's value to
 * subclasses, and lets instances be copied.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

import kd.bos.exception.KDBizException;

public abstract class SysSettingInfo implements Cloneable{
    private boolean useRefField;
    public boolean isUseRefField() {
        return useRefField;
    }

    public void setUseRefField(boolean userefField) {
        this.useRefField = userefField;
    }
    public abstract String findRefFieldVal();
    @Override
    public Object clone() {
        Object newVal ;
        try{
            newVal = super.clone();
        } catch (CloneNotSupportedException cns){
            throw new KDBizException("CloneNotSupportedException");
        }
        return newVal;
    }
}
