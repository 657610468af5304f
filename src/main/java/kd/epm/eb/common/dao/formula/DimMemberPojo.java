package kd.epm.eb.common.dao.formula;

public class DimMemberPojo {
}
