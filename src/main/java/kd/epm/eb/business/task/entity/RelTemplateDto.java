/*
 * Plain serializable holder tying a template to a task by taskId, with the template's own id,
 * type, name, number and variables, set and read only through setters and getters.
 */
package kd.epm.eb.business.task.entity;

import java.io.Serializable;

/**
 * A template a (sub)task uses: its id, type, name and number, and the variables it needs set.
 */
public class RelTemplateDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are nullable Longs and read null until set.
     */
    private Long taskId;
    private Long id;
    private String type;
    private String name;
    private String number;
    /**
     * Variables are kept as one string; this class does not split or parse them.
     */
    private String templateVar;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTemplateVar() {
        return templateVar;
    }

    public void setTemplateVar(String templateVar) {
        this.templateVar = templateVar;
    }
}
