package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The cube service: query cells, save cells (replacing the stored values) and save by adding to
 * them.
 */
public interface IOlapServiceCaller {

    /**
     * One cell per distinct member combination of the selected dimensions.
     */
    List<IKDCell> query(IKDOlapRequest request);

    void save(IKDOlapRequest request);

    void saveByAdd(IKDOlapRequest request);
}
