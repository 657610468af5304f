/*
 * A serializable node of the execute-scheme tree holding its id, number, name, direction, node
 * type, parent id, model and business model. The tree shape comes only from parentId: each node
 * points at its parent and keeps no list of children, so a caller needing children has to find
 * them by matching parentId. Nodes are made either with the full constructor or empty and then
 * filled through setters.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;

/**
 * A node of the integration execute-scheme tree.
 */
public class DataIntegrationExeScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All ids are boxed and stay null when the empty constructor is used and no setter is called.
     */
    private Long id;
    private String number;
    private String name;
    private DataIntegrationType type;
    private ExecuteSchemeNodeType nodeType;
    private Long parentId;
    private Long modelId;
    private Long bizModelId;

    public DataIntegrationExeScheme() {
    }

    /**
     * Takes the eight values in field order: id, number, name, type, nodeType, parentId, modelId,
     * bizModelId. Swapping the three Long ids after nodeType still compiles, so the order matters.
     */
    public DataIntegrationExeScheme(Long id, String number, String name, DataIntegrationType type,
                                    ExecuteSchemeNodeType nodeType, Long parentId, Long modelId, Long bizModelId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.nodeType = nodeType;
        this.parentId = parentId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataIntegrationType getType() {
        return type;
    }

    public void setType(DataIntegrationType type) {
        this.type = type;
    }

    public ExecuteSchemeNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(ExecuteSchemeNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
