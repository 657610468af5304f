package kd.epm.eb.business.servicehelper;

public class EbBatchSave {
}
