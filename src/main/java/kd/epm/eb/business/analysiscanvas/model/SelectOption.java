/*
 * A display name paired with a number text; both are null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 过滤器的一个选项。
 */
public class SelectOption {

    private String name;

    private String number;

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
