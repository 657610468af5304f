package kd.epm.eb.common.reportprocess.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ApproveBillHelper {

}
