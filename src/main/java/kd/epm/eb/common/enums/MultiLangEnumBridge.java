package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Carries the text, resource key and module of a multi-language enum name; the text is resolved
 * through {@link ResManager} when it is read.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The three parts are kept exactly as given. Nothing is resolved at construction.
     */
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public String loadKDString() {
        // The text is resolved again on every call; no result is cached here.
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    @Override
    public String toString() {
        // This makes string concatenation and logging show the resolved name rather than the
        // resource key.
        return loadKDString();
    }
}
