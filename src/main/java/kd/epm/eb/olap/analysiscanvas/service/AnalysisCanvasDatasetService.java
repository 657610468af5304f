/*
 * Keeps sandbox records in one process-wide ConcurrentHashMap keyed by box id and dataset id, so
 * each pair has at most one record. A later save for the same pair replaces the earlier record,
 * and lookups by box or by canvas scan every stored record.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * The sandboxes of analysis boxes, one per box and dataset, kept in process.
 */
public class AnalysisCanvasDatasetService {

    private static final AnalysisCanvasDatasetService INSTANCE = new AnalysisCanvasDatasetService();

    private final Map<String, AnalysisCanvasDataset> datasets = new ConcurrentHashMap<>(16);

    public static AnalysisCanvasDatasetService getInstance() {
        return INSTANCE;
    }

    /**
     * Box 12 over dataset 7 gives "12/7". The slash keeps this apart from box 1 over dataset 27,
     * "1/27".
     */
    private static String key(long boxId, long datasetId) {
        return boxId + "/" + datasetId;
    }

    public AnalysisCanvasDataset load(long boxId, long datasetId) {
        return datasets.get(key(boxId, datasetId));
    }

    public void save(AnalysisCanvasDataset dataset) {
        datasets.put(key(dataset.getBoxId(), dataset.getDataset()), dataset);
    }

    /**
     * The sandboxes of a box, one per dataset it has touched.
     */
    public List<AnalysisCanvasDataset> loadByBox(long boxId) {
        List<AnalysisCanvasDataset> list = new ArrayList<>(4);
        for (AnalysisCanvasDataset ds : datasets.values()) {
            // getBoxId returns a Long, so the null check comes first; comparing it with the long
            // parameter unboxes it, which compares values rather than references.
            if (ds.getBoxId() != null && ds.getBoxId() == boxId) {
                list.add(ds);
            }
        }
        return list;
    }

    public List<AnalysisCanvasDataset> loadByCanvas(long canvasId) {
        List<AnalysisCanvasDataset> list = new ArrayList<>(4);
        for (AnalysisCanvasDataset ds : datasets.values()) {
            if (ds.getCanvasId() != null && ds.getCanvasId() == canvasId) {
                list.add(ds);
            }
        }
        return list;
    }

    public void delete(AnalysisCanvasDataset dataset) {
        datasets.remove(key(dataset.getBoxId(), dataset.getDataset()));
    }
}
