package kd.epm.eb.business.template.entity;

public class TemplateTaskDto implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
