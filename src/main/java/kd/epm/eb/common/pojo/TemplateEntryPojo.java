/*
 * Describes one template by id, number, name and type, with equality based on the id alone. As a
 * result, entries for the same template collapse into one in sets and map keys even when their
 * other fields differ.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A template with its number, name and type.
 */
public class TemplateEntryPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;

    public TemplateEntryPojo() {
    }

    /**
     * Sets only id and type and leaves number and name null; such an entry still equals a fully
     * filled one with the same id.
     */
    public TemplateEntryPojo(Long id, String type) {
        this.id = id;
        this.type = type;
    }

    public TemplateEntryPojo(Long id, String number, String name, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Two entries are the same template when their ids are equal (ids are unique over all template types). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateEntryPojo)) {
            return false;
        }
        // Objects.equals counts two null ids as equal, so any two entries without an id are
        // treated as the same template.
        return java.util.Objects.equals(id, ((TemplateEntryPojo) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id so that the hash stays consistent with equals; a null id hashes to 0.
        return java.util.Objects.hashCode(id);
    }
}
