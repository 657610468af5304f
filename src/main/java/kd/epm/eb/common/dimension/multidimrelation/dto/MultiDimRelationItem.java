package kd.epm.eb.common.dimension.multidimrelation.dto;

public class MultiDimRelationItem {
    private MultiDimRelationMember mainDimMember;

    public MultiDimRelationMember getMainDimMember() {
        return mainDimMember;
    }

    public void setMainDimMember(MultiDimRelationMember mainDimMember) {
        this.mainDimMember = mainDimMember;
    }

}
