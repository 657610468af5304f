/*
 * Identifies a base record by id, name and number; the id is a primitive long that reads 0 until
 * set, while name and number start as null.
 */
package kd.epm.eb.common.adjust;

public class BasicData {
    private long id;
    private String name;
    private String number;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

}
