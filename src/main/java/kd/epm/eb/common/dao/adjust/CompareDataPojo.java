package kd.epm.eb.common.dao.adjust;

public class CompareDataPojo {
}
