package kd.epm.eb.olap.api.dataSource;

import java.util.List;

import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.KDOlapData;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * A request to the cube service: who asks, on which model, business model and dataset, the
 * queries to run or the cells to write, and switches.
 */
public interface IKDOlapRequest {

    Long getUserId();

    Long getModelId();

    Long getBizModelId();

    Long getDatasetId();

    KDProperties getProperties();

    /**
     * The first query of the request (created empty when there is none).
     */
    OlapCommandInfo getOlapQuery();

    /**
     * All the queries of the request; getOlapQuery gives the first of them.
     */
    List<OlapCommandInfo> getOlapQueries();

    /**
     * The cells to write when the request is a write.
     */
    KDOlapData getOlapData();
}
