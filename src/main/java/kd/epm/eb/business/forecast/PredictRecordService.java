package kd.epm.eb.business.forecast;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.model.PredModel;

/**
 * Forecast runs (eb_predict_record): each run of a model, made from an analysis canvas and its
 * sandbox, has a state and the results of its targets.
 */
public class PredictRecordService {

    static final String ENTITY_NAME = "eb_predict_record";

    /**
     * Holds no state, so the one instance can be shared.
     */
    private static final PredictRecordService INSTANCE = new PredictRecordService();

    public static PredictRecordService getInstance() {
        return INSTANCE;
    }

    private PredictRecordService() {
    }

    public void updateStatus(long recordId, ForecastConstants.Status status) {
        // An unknown id is ignored without error. A null status throws NullPointerException.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, ENTITY_NAME);
        if (record != null) {
            record.set("status", status.getValue());
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * Whether the run has ended, well or not; an unknown run has not.
     */
    public boolean isComplete(Long recordId) {
        DynamicObject record = QueryServiceHelper.queryOne(ENTITY_NAME, "id,status", new QFilter("id", "=", recordId).toArray());
        if (record == null) {
            return false;
        }
        ForecastConstants.Status status = ForecastConstants.Status.of(record.getString("status"));
        return status != null && status.isFinished();
    }

    /**
     * Deletes the runs of a canvas made in the given sandboxes, with their results.
     */
    public void deleteCanvasRecord(Long canvasId, List<Long> boxIds) {
        QFilter filter = new QFilter("canvas", "=", canvasId);
        // Null or empty boxIds selects the canvas's runs in every sandbox.
        if (boxIds != null && !boxIds.isEmpty()) {
            filter.and(new QFilter("box", "in", boxIds));
        }
        List<Long> recordIds = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_NAME, "id", filter.toArray())) {
            recordIds.add(row.getLong("id"));
        }
        if (!recordIds.isEmpty()) {
            // The results are deleted first, by record id, and then the runs themselves.
            PredictResultService.getInstance().deleteByRecord(recordIds);
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter("id", "in", recordIds).toArray());
        }
    }

    /**
     * The results of one target in the latest runs of a model (newest first, at most limit), of
     * the given dataset, sandbox and canvas when these are set (not 0).
     */
    public List<PredModel> queryDataByDimHash(long modelId, Long dimHash, long datasetId, long boxId, Long canvasId, int limit) {
        QFilter filter = new QFilter("model", "=", modelId);
        // 0 means any dataset; the same holds for box.
        if (datasetId != 0L) {
            filter.and(new QFilter("dataset", "=", datasetId));
        }
        if (boxId != 0L) {
            filter.and(new QFilter("box", "=", boxId));
        }
        // A canvas of null or 0 means any canvas.
        if (canvasId != null && canvasId != 0L) {
            filter.and(new QFilter("canvas", "=", canvasId));
        }
        // Math.max keeps the capacity positive. A limit of 0 or less gives an empty list, since
        // the loop breaks at the first record.
        List<PredModel> result = new ArrayList<>(Math.max(1, limit));
        // Newest first; id desc orders runs created at the same time.
        for (DynamicObject record : QueryServiceHelper.query(ENTITY_NAME, "id,createtime", filter.toArray(), "createtime desc,id desc")) {
            if (result.size() >= limit) {
                break;
            }
            // One query per run. Runs without a result for the target are skipped and do not count
            // toward the limit, so more than limit runs may be read.
            PredModel model = PredictResultService.getInstance().queryByDimHash(modelId, record.getLong("id"), dimHash);
            if (model != null) {
                result.add(model);
            }
        }
        return result;
    }
}
