package kd.epm.eb.business.forecast.gpt;

import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Lookups and the per-user working place of forecasts asked for in conversation: each user has one
 * canvas and a current sandbox (eb_forecast_sandbox keeps user, canvas and current box) that the
 * forecasts run in; the sandboxes themselves are analysis canvas boxes.
 */
public class GptForecastService {

    private static final String SANDBOX_ENTITY = "eb_forecast_sandbox";

    private static final GptForecastService INSTANCE = new GptForecastService();

    public static GptForecastService getInstance() {
        return INSTANCE;
    }

    private GptForecastService() {
    }

    /**
     * Either the shown number or the number may match. An unknown model throws rather than
     * returning 0.
     */
    public long queryModelId(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter("shownumber", "=", modelNumber).or(new QFilter("number", "=", modelNumber)).toArray());
        if (model == null) {
            throw new KDBizException("model not found: " + modelNumber);
        }
        return model.getLong("id");
    }

    /**
     * Dataset numbers are looked up within the given model only.
     */
    public long queryDatasetId(long modelId, String datasetNumber) {
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", datasetNumber)).toArray());
        if (dataset == null) {
            throw new KDBizException("dataset not found: " + datasetNumber);
        }
        return dataset.getLong("id");
    }

    /**
     * The row of the current session's user; null when the user has none yet. Every method below
     * relies on one row per user.
     */
    private DynamicObject current() {
        return BusinessDataServiceHelper.loadSingle(SANDBOX_ENTITY, "id,user,canvas,box",
                new QFilter("user", "=", UserUtils.getUserId()).toArray());
    }

    /**
     * Makes sure the user has a canvas and a sandbox.
     */
    public void initCanvasSandbox() {
        // Does nothing when the row exists, so repeated calls keep the same canvas and box.
        if (current() == null) {
            // The canvas is only this generated id, shared by its boxes; no canvas record is saved
            // here.
            long canvasId = DB.genGlobalLongId();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SANDBOX_ENTITY);
            row.set("user", UserUtils.getUserId());
            row.set("canvas", canvasId);
            // The box is saved before this row, so the row never points to a box not yet stored.
            row.set("box", newSandbox(canvasId));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * Starts a new sandbox on the user's canvas; earlier runs stay with their sandbox.
     */
    public void createNewBox() {
        DynamicObject row = current();
        if (row == null) {
            // Without a row there is no canvas to add a box to, so the first canvas and sandbox
            // are made instead.
            initCanvasSandbox();
            return;
        }
        row.set("box", newSandbox(row.getLong("canvas")));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Deletes the user's canvas and sandboxes with their data and the forecast runs made in them.
     */
    public void deleteCanvasSandbox() {
        DynamicObject row = current();
        if (row != null) {
            long canvasId = row.getLong("canvas");
            // A canvas with no boxes only has the runs of the current box removed. Otherwise the
            // boxes are deleted through the box service.
            if (AnalysisCanvasBoxService.getInstance().loadBoxIdByCanvas(canvasId).isEmpty()) {
                PredictRecordService.getInstance().deleteCanvasRecord(canvasId, Collections.singletonList(row.getLong("box")));
            } else {
                AnalysisCanvasBoxService.getInstance().deleteByCanvasId(canvasId);
            }
            // The row goes last, so if an earlier step throws, the row stays and the delete can be
            // run again.
            DeleteServiceHelper.delete(SANDBOX_ENTITY, new QFilter("id", "=", row.getLong("id")).toArray());
        }
    }

    /**
     * Adds an activated sandbox box (eb_analysiscanvas_box) to the canvas, the canvas's other
     * boxes becoming inactive, and gives its id.
     */
    private long newSandbox(long canvasId) {
        AnalysisCanvasBoxService boxService = AnalysisCanvasBoxService.getInstance();
        // The sequence number is read before saving and also numbers the sandbox name.
        int seq = boxService.getSeq(canvasId);
        AnalysisCanvasBox sandbox = new AnalysisCanvasBox();
        sandbox.setCanvasId(canvasId);
        sandbox.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
        sandbox.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
        sandbox.setSeq(seq);
        sandbox.setName(ResManager.loadResFormat("沙盘%1", "GptForecastService_0", "epm-eb-business", seq));
        // The id of the saved box is read from the first object the save returns.
        long id = ((DynamicObject) boxService.save(Collections.singletonList(sandbox))[0]).getLong("id");
        // Activation needs the saved id, so it comes after the save.
        boxService.updateActivatedBox(id, canvasId);
        return id;
    }

    public Pair<Long, Long> getCanvasAndBoxId() {
        DynamicObject row = current();
        // No row is created here; initCanvasSandbox has to have run first.
        if (row == null) {
            throw new KDBizException("no forecast sandbox for the current user");
        }
        return Pair.of(row.getLong("canvas"), row.getLong("box"));
    }
}
