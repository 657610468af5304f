// Stand-in for the host platform's type kd.bos.metadata.entity.operation.Operation.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

/** An operation defined on an entity (save, submit, audit...): its key, name and type. */
public class Operation {

    private String key;
    private LocaleString name;
    private String operationType;


    public Operation(String key, LocaleString name, String operationType) {
        this.key = key;
        this.name = name;
        this.operationType = operationType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
