/*
 * Holds one organisation's bail organisations as a list; addBailOrg keeps at most one entry for
 * each non-null id.
 */
package kd.epm.eb.business.bailorg.pojo;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.business.bailorg.entity.SimpleObject;

/**
 * 组织与其保证金账务核算主体的对应：组织 id 与编码、保证金组织列表与默认的保证金组织。
 */
public class BailOrgRelation {

    private Long entityId;

    private String entityNumber;

    private Long defaultBailId;

    /**
     * Starts empty; setBailOrgs may replace the list with null, and both addBailOrg and
     * getBailOrgSize handle that case.
     */
    private List<SimpleObject> bailOrgs = new ArrayList<>(2);

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }

    public void setDefaultBailId(Long defaultBailId) {
        this.defaultBailId = defaultBailId;
    }

    public List<SimpleObject> getBailOrgs() {
        return bailOrgs;
    }

    public void setBailOrgs(List<SimpleObject> bailOrgs) {
        this.bailOrgs = bailOrgs;
    }

    /**
     * 加入一个保证金组织，同 id 的只保留一个
     */
    public void addBailOrg(SimpleObject bailOrg) {
        if (bailOrg == null) {
            return;
        }
        if (bailOrgs == null) {
            bailOrgs = new ArrayList<>(2);
        }
        for (SimpleObject exist : bailOrgs) {
            // Only entries with a non-null id are compared, so an organisation with a null id is
            // always added. Example: adding id 5 twice keeps one entry, while adding two
            // organisations with null ids keeps both.
            if (exist.getId() != null && exist.getId().equals(bailOrg.getId())) {
                return;
            }
        }
        bailOrgs.add(bailOrg);
    }

    public int getBailOrgSize() {
        return bailOrgs == null ? 0 : bailOrgs.size();
    }
}
