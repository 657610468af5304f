package kd.epm.eb.common.approveBill.Entity;

public class CentralBillFilterInfo {
}
