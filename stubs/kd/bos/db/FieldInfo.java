// Stand-in for the host platform's type kd.bos.db.FieldInfo: a column of a table, with its SQL type.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }
}
