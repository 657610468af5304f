package kd.epm.eb.business.task.entity;

public class RelTemplateDto implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
