/*
 * Serializable header of an integration scheme: its code, localized name, enabled status,
 * integration type and scheme type. It only holds values. Reference fields start null and status
 * starts false until the setters are called.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class IntegrationSchemeBaseInfo implements Serializable {
    /**
     * Sets no fields, so an instance is empty until each setter is called.
     */
    public IntegrationSchemeBaseInfo() {
    }

    // 方案的编码
    private String number;
    // 方案的名称
    private OrmLocaleValue name;
    // 方案的状态
    private boolean status;

    //方案-集成类型
    private DataIntegrationType integrationType;

    //方案-方案类型
    private IntegrationSchemeType schemeType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }

    /**
     * Backed by a primitive boolean, so an instance whose status was never set reads as false, not
     * null.
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }
}
