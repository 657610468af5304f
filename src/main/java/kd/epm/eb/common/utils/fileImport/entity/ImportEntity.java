package kd.epm.eb.common.utils.fileImport.entity;

public class ImportEntity {
}
