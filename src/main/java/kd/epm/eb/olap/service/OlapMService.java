package kd.epm.eb.olap.service;

import java.util.List;

import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The module's micro-service "OlapService" (epm/eb): reads and writes cube cells for an
 * {@link IKDOlapRequest}, handed on to {@link OlapServiceCaller}.
 */
public class OlapMService {

    /**
     * Every read and write of this service goes through this one caller.
     */
    private final IOlapServiceCaller caller = new OlapServiceCaller();

    /** The cells the request's queries select. */
    public List<IKDCell> get(IKDOlapRequest request) {
        return caller.query(request);
    }

    /** Saves the request's cells, replacing the stored values. */
    public void save(IKDOlapRequest request) {
        caller.save(request);
    }
}
