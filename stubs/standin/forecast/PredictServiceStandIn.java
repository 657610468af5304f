// Stand-in for the outside forecasting engine (micro-service epm/eb/PredictService); the engine is not rebuilt:
// each target's result is the straight-line trend of its sample values in the cube, stored through the module's
// PredictResultService. Registered in outside-services.properties beside it in stubs/.
package standin.forecast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

public class PredictServiceStandIn {

    private static final String PERIOD = "BudgetPeriod";

    /**
     * Saves a run (eb_predict_record) of the model, forecasts every target from bpStart to bpEnd, and gives the
     * run's id; the run is complete when this returns.
     */
    public Long predict(String predParamJson, Long modelId, Long datasetId, Long unused1, Long unused2, Long canvasId, Long sandboxId) {
        PredParam param = JSON.parseObject(predParamJson, PredParam.class);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_predict_record");
        record.set("model", modelId);
        record.set("dataset", datasetId);
        record.set("canvas", canvasId);
        record.set("box", sandboxId);
        record.set("status", ForecastConstants.Status.DOING.getValue());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        long recordId = record.getLong("id");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dims = modelCache.getDimensionList(datasetId);
        BgPeriodHelper.PeriodType start = BgPeriodHelper.parse(param.getBpStart().getNumber());
        BgPeriodHelper.PeriodType end = BgPeriodHelper.parse(param.getBpEnd().getNumber());
        List<String> predPeriods = new ArrayList<>();
        for (BgPeriodHelper.PeriodType p = start; !after(p, end); p = next(p)) {
            predPeriods.add(BgPeriodHelper.toPeriodNumber(p));
        }
        List<String> samplePeriods = samplePeriods(modelCache, start, param.getBpNum());

        PredictResultService results = PredictResultService.getInstance();
        for (PredTarget target : param.getTargets()) {
            Map<String, String> cell = PredictHelper.json2Map(target.getNumber());
            BigDecimal unit = PredictHelper.getDataUnit(target.getDataUnit());
            DynamicObject row = results.create(recordId, DB.genGlobalLongId(), target.getName(), dims, cell,
                    target.getDimView(), unit, param.isAutoWrite() ? "1" : "0", "", start.getType());
            SaveServiceHelper.save(new DynamicObject[]{row});
            long dimHash = row.getLong("dimhash");

            Map<String, String> sampleCell = PredictHelper.json2Map(target.getSampleNumber());
            List<Double> samples = new ArrayList<>();
            List<Long> sampleIndex = new ArrayList<>();
            Map<String, BigDecimal> values = sampleValues(modelId, datasetId, sampleCell, samplePeriods, target.getDimView());
            for (String period : samplePeriods) {
                BigDecimal v = values.get(period);
                if (v != null) {
                    samples.add(v.divide(unit, 10, RoundingMode.HALF_UP).doubleValue());
                    sampleIndex.add(PredictHelper.periodNumberToDate(period).getTime());
                }
            }
            if (samples.size() < 2) {
                results.update(recordId, dimHash, null, ForecastConstants.Status.FAIL, "fewer than 2 sample values");
                continue;
            }
            results.update(recordId, dimHash, trend(samples, sampleIndex, predPeriods), ForecastConstants.Status.SUCCESS, "");
        }
        if (param.getTargets().isEmpty()) {
            record.set("status", ForecastConstants.Status.SUCCESS.getValue());
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        return recordId;
    }

    /** Least squares line over the samples (x = 0..n-1), continued over the forecast periods. */
    private static PredModel trend(List<Double> samples, List<Long> sampleIndex, List<String> predPeriods) {
        int n = samples.size();
        double sx = 0, sy = 0, sxy = 0, sxx = 0;
        for (int i = 0; i < n; i++) {
            sx += i;
            sy += samples.get(i);
            sxy += i * samples.get(i);
            sxx += (double) i * i;
        }
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        double intercept = (sy - slope * sx) / n;
        double mean = sy / n;
        List<Double> fit = new ArrayList<>(n);
        double abs = 0, sq = 0, tot = 0;
        for (int i = 0; i < n; i++) {
            double f = intercept + slope * i;
            fit.add(f);
            abs += Math.abs(samples.get(i) - f);
            sq += (samples.get(i) - f) * (samples.get(i) - f);
            tot += (samples.get(i) - mean) * (samples.get(i) - mean);
        }
        double rmse = Math.sqrt(sq / n);
        List<Double> pred = new ArrayList<>();
        List<Double> min = new ArrayList<>();
        List<Double> max = new ArrayList<>();
        List<Long> predIndex = new ArrayList<>();
        for (int i = 0; i < predPeriods.size(); i++) {
            double p = intercept + slope * (n + i);
            pred.add(p);
            min.add(p - rmse);
            max.add(p + rmse);
            predIndex.add(PredictHelper.periodNumberToDate(predPeriods.get(i)).getTime());
        }
        PredModel model = new PredModel();
        model.setSampleDataList(samples);
        model.setSampleIndexList(sampleIndex);
        model.setFitDataList(fit);
        model.setPredDataList(pred);
        model.setPredIndexList(predIndex);
        model.setConfidenceMinList(min);
        model.setConfidenceMaxList(max);
        model.setCorrList(Collections.emptyList());
        model.setMae(String.valueOf(abs / n));
        model.setMse(String.valueOf(sq / n));
        model.setRmse(String.valueOf(rmse));
        model.setR2(String.valueOf(tot == 0 ? 1 : 1 - sq / tot));
        return model;
    }

    /** The BudgetPeriod members of the start's type before it, in order; the last bpNum of them when bpNum > 0. */
    private static List<String> samplePeriods(IModelCacheHelper modelCache, BgPeriodHelper.PeriodType start, int bpNum) {
        List<BgPeriodHelper.PeriodType> periods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Member m : modelCache.getDimension(PERIOD).getAllMembers(null)) {
            BgPeriodHelper.PeriodType t = BgPeriodHelper.parse(m.getNumber());
            if (t != null && t.getType() == start.getType() && after(start, t) && seen.add(m.getNumber())) {
                periods.add(t);
            }
        }
        periods.sort(Comparator.comparingInt((BgPeriodHelper.PeriodType t) -> t.getYear()).thenComparingInt(BgPeriodHelper.PeriodType::getPeriod));
        if (bpNum > 0 && periods.size() > bpNum) {
            periods = periods.subList(periods.size() - bpNum, periods.size());
        }
        List<String> numbers = new ArrayList<>(periods.size());
        periods.forEach(t -> numbers.add(BgPeriodHelper.toPeriodNumber(t)));
        return numbers;
    }

    private static Map<String, BigDecimal> sampleValues(long modelId, long datasetId, Map<String, String> sampleCell,
                                                        List<String> periods, String dimView) {
        Map<String, Set<String>> queryDim = new HashMap<>();
        sampleCell.forEach((dim, member) -> queryDim.put(dim, Collections.singleton(member)));
        queryDim.put(PERIOD, new HashSet<>(periods));
        Map<String, BigDecimal> values = new HashMap<>();
        if (periods.isEmpty()) {
            return values;
        }
        Map<MembersKey, BGCell> cells = QueryService.getInstance().queryCurrData(modelId, datasetId, null, queryDim,
                PredictHelper.getViewMap(dimView));
        for (BGCell cell : cells.values()) {
            Object v = cell.getValue();
            if (v instanceof Number) {
                values.put(cell.getMemberMap().get(PERIOD), new BigDecimal(v.toString()));
            }
        }
        return values;
    }

    private static boolean after(BgPeriodHelper.PeriodType a, BgPeriodHelper.PeriodType b) {
        return a.getYear() > b.getYear() || (a.getYear() == b.getYear() && a.getPeriod() > b.getPeriod());
    }

    private static BgPeriodHelper.PeriodType next(BgPeriodHelper.PeriodType p) {
        int perYear = p.getType() == 1 ? 1 : p.getType() == 2 ? 2 : p.getType() == 3 ? 4 : 12;
        if (p.getType() == 1) {
            return BgPeriodHelper.PeriodType.of(1, p.getYear() + 1, 0);
        }
        return p.getPeriod() >= perYear ? BgPeriodHelper.PeriodType.of(p.getType(), p.getYear() + 1, 1)
                : BgPeriodHelper.PeriodType.of(p.getType(), p.getYear(), p.getPeriod() + 1);
    }
}
