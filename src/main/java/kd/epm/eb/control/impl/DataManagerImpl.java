/*
 * Stores the shared working data of one control request, owned by ControlParameter: sets of field
 * names, an optional write-off handler, source business units, an upstream id, and caches of
 * models, scenario versions and model members keyed by id. Getters hand out the live collections
 * so callers fill them in place. The exception is getModelMembers, which returns a read-only view;
 * that cache is written only through addModelMembers.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.face.IWriteOff;

public class DataManagerImpl implements IDataManager,Serializable {

    private static final long serialVersionUID = 1679881657282202972L;

    private Set<String> applyFields = new HashSet<>();
    @Override
    public Set<String> getApplyFields() {
        return applyFields;
    }

    private Set<String> occApplyFields = new HashSet<>();

    @Override
    public Set<String> getOccApplyFields() {
        return occApplyFields;
    }

    private Set<String> exeApplyFields = new HashSet<>();

    @Override
    public Set<String> getExeApplyFields() {
        return exeApplyFields;
    }

    /**
     * hasWriteOff is true only after setWriteOff has been given a non-null value.
     */
    private IWriteOff writeOff = null;

    @Override
    public boolean hasWriteOff() {
        return getWriteOff() != null;
    }

    @Override
    public void setWriteOff(IWriteOff writeOff) {
        this.writeOff = writeOff;
    }

    @Override
    public IWriteOff getWriteOff() {
        return this.writeOff;
    }

    /**
     * Null until setSourceBizUnit is called; unlike the field-name sets, it has no empty default.
     */
    private Map<String, HashSet<Long>> source = null;

    @Override
    public void setSourceBizUnit(Map<String, HashSet<Long>> source) {
        this.source = source;
    }

    @Override
    public Map<String, HashSet<Long>> getSourceBizUnit() {
        return this.source;
    }

    private String upstreamId = null;

    @Override
    public void setUpstreamId(String upstreamId) {
        this.upstreamId = upstreamId;
    }

    @Override
    public String getUpstreamId() {
        return this.upstreamId;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so callers must not put nulls into these
     * caches.
     */
    private Map<Long, BizModel> models = new ConcurrentHashMap<>();
    @Override
    public Map<Long, BizModel> getModel() {
        return models;
    }


    private Map<String, DynamicObject> scenVersion = new ConcurrentHashMap<>();
    @Override
    public Map<String, DynamicObject> getScenVersion() {
        return scenVersion;
    }


    private Map<Long, Map<String, Map<String, Member>>> modelMembers = new ConcurrentHashMap<>();

    @Override
    public Map<Long, Map<String, Map<String, Member>>> getModelMembers() {
        // The view shows later additions made through addModelMembers; calling put on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(modelMembers);
    }

    @Override
    public void addModelMembers(Long modelId, Map<String, Map<String, Member>> members) {
        // A null modelId is skipped silently rather than reaching ConcurrentHashMap, which would
        // throw on a null key; a null members map would still throw.
        if (modelId != null) {
            modelMembers.put(modelId, members);
        }
    }

    /**
     * Null until set; callers must check for null before reading it.
     */
    Set<String> negativeOcc = null;
    @Override
    public Set<String> getNegativeOcc() {
        return negativeOcc;
    }

    @Override
    public void setNegativeOcc(Set<String> negativeOcc) {
        this.negativeOcc = negativeOcc;
    }
}
