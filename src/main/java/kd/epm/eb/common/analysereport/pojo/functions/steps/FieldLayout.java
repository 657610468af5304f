/*
 * Describes one field that a ranking function shows: which field and of what type, its title, the
 * text placed before and after it, and an int location that is 0 until set. Every String is null
 * until set. The class only carries these values, and how they are placed is left to its callers.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class FieldLayout {
    private String backText;
    private String fieldType;
    private int location;
    private String preText;
    private String showField;
    private String title;

    public String getBackText() {
        return backText;
    }

    public void setBackText(String backText) {
        this.backText = backText;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getPreText() {
        return preText;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
