// Stand-in for the host platform's type kd.bos.olap.dataSources.MemberMetadataItem.
package kd.bos.olap.dataSources;

import kd.bos.olap.metadata.MemberStorageTypes;

/** A member of a cube dimension, with its storage type and aggregation rule. */
public class MemberMetadataItem extends MetadataItem {
    private static final long serialVersionUID = 1L;

    private MemberStorageTypes storageType = MemberStorageTypes.Stored;
    private String memberAggShieldRule;
    private String formula;


    public MemberMetadataItem(String name) {
        super(name);
    }

    public MemberStorageTypes getStorageType() {
        return storageType;
    }

    public void setStorageType(MemberStorageTypes storageType) {
        this.storageType = storageType;
    }

    public String getMemberAggShieldRule() {
        return memberAggShieldRule;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    public String toString() {
        return getName() + "{storage=" + storageType + ", aggShield=" + memberAggShieldRule + "}";
    }
}
