/*
 * Implements IKDOlapRequest as a serializable holder for one cube call. The user, model, business
 * model and dataset ids are fixed at construction, alongside properties, a list of query commands
 * and the data to write. The three containers are final and built with the object, so callers fill
 * them in place rather than replacing them. getOlapQuery creates the first command on demand, so
 * code that needs only one query works on element 0 of the same list that getOlapQueries returns.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

public class KDOlapRequest implements IKDOlapRequest, Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;

    private Long modelId;

    private Long bizModelId;

    private Long datasetId;

    private final KDProperties properties = new KDProperties();

    private final List<OlapCommandInfo> olapQueries = new ArrayList<>(2);

    private final KDOlapData olapData = new KDOlapData();

    public KDOlapRequest(Long userId, Long modelId, Long bizModelId, Long datasetId) {
        this.userId = userId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.datasetId = datasetId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public Long getBizModelId() {
        return bizModelId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public KDProperties getProperties() {
        return properties;
    }

    @Override
    public OlapCommandInfo getOlapQuery() {
        // Creating the command on first use means repeated calls return the same object, and the
        // list is never empty afterwards.
        if (olapQueries.isEmpty()) {
            olapQueries.add(new OlapCommandInfo());
        }
        return olapQueries.get(0);
    }

    @Override
    public List<OlapCommandInfo> getOlapQueries() {
        return olapQueries;
    }

    @Override
    public KDOlapData getOlapData() {
        return olapData;
    }

    @Override
    public String toString() {
        // Reports counts of queries and cells rather than their contents, and leaves out userId.
        return "KDOlapRequest{modelId=" + modelId + ", bizModelId=" + bizModelId + ", datasetId=" + datasetId
                + ", queries=" + olapQueries.size() + ", cells=" + olapData.getCells().size() + ", properties=" + properties + "}";
    }
}
