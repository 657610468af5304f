/*
 * Serializable value holder for the scheme-level attributes of a dimension-map definition: code,
 * localized name, budget model id, mapping category id, integration type and scheme type. It has
 * no logic and no validation. Every field starts null and is filled only through its setter.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class DataIntegrationDimMapBaseInfo implements Serializable {
    /**
     * The no-argument constructor sets nothing, so callers must set each field they later read.
     */
    public DataIntegrationDimMapBaseInfo() {
    }

    //集成方案-属性编码
    private String number;
    //集成方案-属性名称
    private OrmLocaleValue name;
    //集成方案-预算模型
    private Long modelId;

    //集成方案-对应关系类型
    private Long mapCatId;

    //集成方案-集成类型
    private DataIntegrationType integrationType;

    //scheme type
    private IntegrationSchemeType schemeType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The name is kept as an OrmLocaleValue, so it can carry one text per locale instead of a
     * single string.
     */
    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getMapCatId() {
        return mapCatId;
    }

    public void setMapCatId(Long mapCatId) {
        this.mapCatId = mapCatId;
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
