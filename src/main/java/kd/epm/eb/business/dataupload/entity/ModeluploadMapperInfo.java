package kd.epm.eb.business.dataupload.entity;

public class ModeluploadMapperInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
