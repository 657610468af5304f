package kd.epm.eb.olap.analysiscanvas.service;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;

/**
 * The analysis sandboxes: a box's changes over a dataset are kept in a cube of their own, read
 * over the dataset's cube while the box is analysed.
 */
public class AnalysisCubeService {

    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    /**
     * Numbers the sandboxes this instance creates, starting at 1; the sandbox name is derived from
     * the number.
     */
    private final AtomicInteger seq = new AtomicInteger();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }

    /**
     * The sandbox of a box over a dataset, set up on first use.
     */
    public synchronized AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
        AnalysisCanvasDatasetService store = AnalysisCanvasDatasetService.getInstance();
        // The method holds the instance lock, so two calls for the same box and dataset cannot
        // both miss the stored record and create two sandboxes.
        AnalysisCanvasDataset ds = store.load(boxId, datasetId);
        if (ds != null) {
            return ds;
        }
        DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
        // When the dataset is not found, the record is still saved with no model; dropping later
        // skips such records.
        Long modelId = dataset == null ? null : dataset.getLong("model.id");
        ds = new AnalysisCanvasDataset();
        ds.setAnalysisCubeId(DB.genGlobalLongId());
        ds.setCanvasId(canvasId);
        ds.setBoxId(boxId);
        ds.setDataset(datasetId);
        ds.setModelId(modelId);
        // The sequence must be set before the sandbox name is derived from it below.
        ds.setSeq(seq.incrementAndGet());
        ds.setAnalysisCubeNum(OlapManager.getInstance().getSandboxCubeNumber(modelId, datasetId,
                ShrekOlapUtils.getSandboxName(ds.getSeq())));
        store.save(ds);
        return ds;
    }

    /**
     * The box's changes were written over the base data: its sandboxes start again empty.
     */
    public void syncForSaveBox(long canvasId, long boxId) {
        // Only the cubes are dropped; the records stay, so getAnalysisDataset keeps returning them
        // with the same sandbox name.
        for (AnalysisCanvasDataset ds : AnalysisCanvasDatasetService.getInstance().loadByBox(boxId)) {
            if (ds.getModelId() != null) {
                OlapManager.getInstance().dropSandbox(ds.getModelId(), ds.getDataset(), ShrekOlapUtils.getSandboxName(ds.getSeq()));
            }
        }
    }

    /**
     * Removes the sandboxes of the boxes, their cells included.
     */
    public void delSandbox(Collection<Long> boxIds) {
        if (boxIds == null) {
            return;
        }
        AnalysisCanvasDatasetService store = AnalysisCanvasDatasetService.getInstance();
        for (Long boxId : boxIds) {
            for (AnalysisCanvasDataset ds : store.loadByBox(boxId)) {
                if (ds.getModelId() != null) {
                    OlapManager.getInstance().dropSandbox(ds.getModelId(), ds.getDataset(), ShrekOlapUtils.getSandboxName(ds.getSeq()));
                }
                // The record is deleted only after its cube has been dropped.
                store.delete(ds);
            }
        }
    }
}
