/*
 * Serializable holder that pairs a source dataset id and a target dataset id with the list of
 * account members moved between them. It only stores what the constructor or the setters give it.
 */
package kd.epm.eb.business.dataupload.entity;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The source accounts of a dataset that go to one target dataset when a model's data is uploaded.
 */
public class DatasetMapperGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long srcDatasetId;
    /**
     * The list is kept by reference, so later changes made by the caller show up here.
     */
    private List<Member> accountMembers;
    private Long tarDatasetId;

    /**
     * Leaves all three fields null.
     */
    public DatasetMapperGroup() {
    }

    public DatasetMapperGroup(Long srcDatasetId, List<Member> accountMembers, Long tarDatasetId) {
        this.srcDatasetId = srcDatasetId;
        this.accountMembers = accountMembers;
        this.tarDatasetId = tarDatasetId;
    }

    public Long getSrcDatasetId() {
        return srcDatasetId;
    }

    public void setSrcDatasetId(Long srcDatasetId) {
        this.srcDatasetId = srcDatasetId;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public void setAccountMembers(List<Member> accountMembers) {
        this.accountMembers = accountMembers;
    }

    public Long getTarDatasetId() {
        return tarDatasetId;
    }

    public void setTarDatasetId(Long tarDatasetId) {
        this.tarDatasetId = tarDatasetId;
    }
}
