// Stand-in for the host platform's type kd.bos.metadata.entity.MainEntity.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

/** The root entity of an entity's design, with its operations. */
public class MainEntity {

    private String key;
    private final List<Operation> operations = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
