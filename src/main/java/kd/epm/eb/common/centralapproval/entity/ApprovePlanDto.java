/*
 * Id, name and number of one approval plan as a plain bean; the id is a boxed Long that is null
 * until set.
 */
package kd.epm.eb.common.centralapproval.entity;

public class ApprovePlanDto {
    private Long id;
    private String name;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
