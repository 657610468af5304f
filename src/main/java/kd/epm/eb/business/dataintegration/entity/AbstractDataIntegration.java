/*
 * A serializable holder filled field by field through setters and add methods, with getScheme left
 * to each subclass. The range list and the mapping-group list start empty and are returned by
 * reference, so a caller that adds to a returned list changes the scheme itself. The form object
 * is transient, so it comes back null after the scheme is serialized and read again, while every
 * other field travels with it.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * One data integration scheme as loaded from its form: its identity, state, direction, model and
 * dataset, the ranges of members it moves and its groups of dimension mappings. Each kind of
 * scheme says which source system it belongs to.
 */
public abstract class AbstractDataIntegration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private boolean status;
    private DataIntegrationType integrationType;
    /**
     * modelid and datasetid are boxed and can be null when unset, while bizModelId and
     * executeSchemeId are primitive and read 0 when never set.
     */
    private Long modelid;
    private Long datasetid;
    private long bizModelId;
    private long executeSchemeId;
    /** The scheme's stored form object. */
    private transient DynamicObject object;
    /**
     * addIntegrationRanges needs a non-null list, so setIntegrationRanges must not be given null
     * before ranges are added.
     */
    private List<IntegrationRange> integrationRanges = new ArrayList<>(16);
    private List<IntegrationDimMapGroup> dimMapGroups = new ArrayList<>(4);

    /**
     * Each subclass returns a fixed constant, for example CUSTOM for DataIntegration and BCM for
     * BcmDataIntegration.
     */
    public abstract IntegrationSchemeType getScheme();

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

    /**
     * Whether the scheme is enabled.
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

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getExecuteSchemeId() {
        return executeSchemeId;
    }

    public void setExecuteSchemeId(long executeSchemeId) {
        this.executeSchemeId = executeSchemeId;
    }

    public DynamicObject getObject() {
        return object;
    }

    public void setObject(DynamicObject object) {
        this.object = object;
    }

    public List<IntegrationRange> getIntegrationRanges() {
        return integrationRanges;
    }

    public void setIntegrationRanges(List<IntegrationRange> integrationRanges) {
        this.integrationRanges = integrationRanges;
    }

    /**
     * Appends without checking for null or duplicates, so the same range can be held twice.
     */
    public void addIntegrationRanges(IntegrationRange range) {
        this.integrationRanges.add(range);
    }

    public List<IntegrationDimMapGroup> getDimMapGroups() {
        return dimMapGroups;
    }

    public void addDimMapGroup(IntegrationDimMapGroup group) {
        this.dimMapGroups.add(group);
    }

    /**
     * The dimension mappings of the first group; schemes without groups have none.
     */
    public List<DataIntegrationDimMap> getFirstDimMap() {
        // Both checks are needed. With no groups at all, or with a first group whose member-map
        // list is null, the result is the immutable empty list, so callers must not add to it in
        // those cases. Only the first group is read, and mappings in later groups are never
        // returned here.
        if (dimMapGroups.isEmpty() || dimMapGroups.get(0).getMemberMaps() == null) {
            return Collections.emptyList();
        }
        return dimMapGroups.get(0).getMemberMaps();
    }
}
