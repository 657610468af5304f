package kd.epm.eb.business.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineMSServiceImpl;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.olap.service.OlapManager;

class CommitExaminCheckTest {

    private static final String[] BASE = {"Entity", "E01", "BudgetPeriod", "FY2024.M01", "Version", "V1", "DataType", "Budget",
            "AuditTrail", "EntityInput", "Currency", "CNY", "ChangeType", "CurrentPeriod", "Metric", "Money"};

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private long modelId;
    private long datasetId;
    private final Map<String, Long> dimIds = new HashMap<>();
    private final Map<String, Long> memberIds = new HashMap<>();

    private void tree(String dim, String... members) {
        String entity = SysDimensionEnum.getEnumByNumber(dim).getMemberTreemodel();
        long root = save(entity, "model", modelId, "dimension", dimIds.get(dim), "number", dim, "name", dim, "longnumber", dim,
                "level", 1, "isleaf", false, "dseq", 1, "parent", 0L, "storagetype", "0", "aggoprt", "0").getLong("id");
        int seq = 1;
        for (String c : members) {
            DynamicObject m = save(entity, "model", modelId, "dimension", dimIds.get(dim), "number", c, "name", c, "longnumber", dim + "!" + c,
                    "level", 2, "isleaf", true, "dseq", seq++, "parent", root, "storagetype", "0", "aggoprt", "0");
            if (dim.equals("Metric")) {
                m.set("datatype", "1");
            }
            if (dim.equals("Account")) {
                m.set("dataset", datasetId);
            }
            SaveServiceHelper.save(new DynamicObject[]{m});
            memberIds.put(c, m.getLong("id"));
        }
    }

    private void cell(String account, String value) {
        Map<String, String> mem = new LinkedHashMap<>();
        for (int i = 0; i < BASE.length; i += 2) {
            mem.put(BASE[i], BASE[i + 1]);
        }
        mem.put("Account", account);
        OlapCube.get(OlapManager.getInstance().getCubeNumber(modelId, datasetId)).save(mem, "fmoney", new BigDecimal(value), false);
    }

    @Test
    void submitRunsTheTemplatesExamineOnTheReport() {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        modelId = save("epm_model", "number", "CEC_V2", "shownumber", "CEC_V2", "name", "CEC_V2", "reporttype", "7").getLong("id");
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"};
        int seq = 1;
        for (String d : dims) {
            dimIds.put(d, save("epm_dimension", "model", modelId, "number", d, "name", d, "dseq", seq++, "issysdimension", true,
                    "membermodel", SysDimensionEnum.getEnumByNumber(d).getMemberTreemodel()).getLong("id"));
        }
        long bizModelId = save("eb_businessmodel", "number", "CEC_BM", "name", "bm", "model", modelId).getLong("id");
        datasetId = save("eb_dataset", "number", "CEC_DS", "name", "ds", "model", modelId, "bizmodel", bizModelId,
                "businessmodel", bizModelId).getLong("id");
        tree("Entity", "E01");
        tree("Account", "A001", "A002");
        tree("BudgetPeriod", "FY2024", "FY2024.M01");
        tree("Version", "V1");
        tree("DataType", "Budget");
        tree("AuditTrail", "EntityInput");
        tree("Currency", "CNY");
        tree("ChangeType", "CurrentPeriod");
        tree("Metric", "Money");
        cell("A001", "10");
        cell("A002", "30");

        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 8; i += 2) {
            pages.append(i == 0 ? "" : ",").append("{\"dimension\":{\"number\":\"").append(BASE[i]).append("\"},\"members\":[{\"number\":\"")
                    .append(BASE[i + 1]).append("\",\"scope\":10}]}");
        }
        StringBuilder points = new StringBuilder();
        for (int i = 8; i < 14; i += 2) {
            points.append(i == 8 ? "" : ",").append("{\"dimension\":{\"number\":\"").append(BASE[i]).append("\"},\"member\":{\"number\":\"")
                    .append(BASE[i + 1]).append("\",\"scope\":10}}");
        }
        String data = "{\"pagemembentry\":[" + pages + "],\"viewpointmembentry\":[" + points + "],\"partitionSetting\":{"
                + "\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},\"members\":[{\"number\":\"A001\"},{\"number\":\"A002\"}]}]}],"
                + "\"colPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Metric\"},\"members\":[{\"number\":\"Money\"}]}]}]}}";
        long tpl = save("eb_templateentity", "number", "CEC_T1", "name", "T1", "model", modelId, "data", data, "templatetype", "1",
                "dataset", datasetId).getLong("id");
        DynamicObject ex = save("eb_examine", "model", modelId, "number", "CEC_R1", "name", "A001 >= A002", "status", "1",
                "formula", "\"Account|A001\" >= \"Account|A002\"", "failoverval", "0", "failoverway", "1", "checkinfluence", "1",
                "rangediminfo", "{\"Entity\":[{\"number\":\"E01\",\"range\":\"10\"}]}");
        DB.execute(DBRoute.of("epm"), "insert into t_eb_examine_temp (fid, fbasedataid) values (?, ?)", new Object[]{ex.getLong("id"), tpl});
        DispatchServiceHelper.register("epm", "eb", "ExamineMSService", new ExamineMSServiceImpl());
        long task = save("eb_tasklist", "model", modelId).getLong("id");
        long process = save("eb_reportprocess", "model", modelId, "template", tpl, "entity", memberIds.get("E01"),
                "period", memberIds.get("FY2024.M01"), "datatype", memberIds.get("Budget"), "version", memberIds.get("V1"), "task", task).getLong("id");

        ApproveBillRptTemp rpt = new ApproveBillRptTemp();
        rpt.setRptId(process);
        rpt.setTempId(tpl);
        rpt.setOrgId(memberIds.get("E01"));
        rpt.setTaskListId(task);
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setRptTemps(new ArrayList<>(Collections.singletonList(rpt)));
        ApproveBillSubMitDim dims2 = new ApproveBillSubMitDim();
        dims2.setModelId(modelId);
        info.setSubmitDims(dims2);
        ReportSubmitRequest request = new ReportSubmitRequest();
        request.setModelId(modelId);
        ReportSubmitResponse response = new ReportSubmitResponse();
        boolean ok = new CommitExaminCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, null, info, request, response);
        System.out.println("RESULT " + ok + " " + response.getSuccessInfoList() + response.getWarningInfoList() + response.getExamineCheckReports());
    }
}
