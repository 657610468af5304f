/*
 * Builds a budget-control setup for one bill type once per JVM, and keeps the saved org, account,
 * currency and model id for tests to use. build() saves its records in order: the field
 * registrations and default setting, then the model with its nine dimensions and preset members,
 * then the control scenario version. After that it saves the bill registration and its control
 * process, then raw rows in the bill-structure and matching-rule tables, and last a budget cell.
 * The other methods save more cells, create January 2026 bills, name the budget cell's members and
 * read back one bill's control records.
 */
package kd.epm.eb.control;

import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * One EB model set up for budget control as the host would have it: the bill registered with its fields and
 * default setting, a control process on the org, a control version, a matching scheme (bill fields to the
 * Entity/Account/Currency/Year dimensions), the preset members and a budget of 1000 in the cube.
 */
public final class BgControlFixture {

    /**
     * Used as the entity number of the bills, the registration number and every fieldtable value.
     */
    public static final String BILL = "er_kbud_bill";
    /**
     * Saved into the single budget cell at the end of build.
     */
    static final BigDecimal BUDGET = new BigDecimal("1000");
    /** The model's dimensions, in the order a cell of the cube names its members. */
    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Currency", "Version", "DataType", "ChangeType", "AuditTrail"};
    private static final DBRoute ROUTE = BgBaseConstant.epm;
    /**
     * One shared fixture, so every test sees, and adds to, the same stored records and cube data.
     */
    private static BgControlFixture instance;

    /**
     * Set by build; newBill writes org, acc and cur into each bill.
     */
    public DynamicObject org, acc, cur;
    public Long modelId;
    /**
     * Dimension number to saved id, filled in DIMS order and read when each member is saved under
     * its dimension.
     */
    private final Map<String, Long> dims = new HashMap<>();

    /**
     * Only the first call builds; later calls return the same object. The lock keeps two first
     * calls from building twice.
     */
    public static synchronized BgControlFixture get() throws Exception {
        if (instance == null) {
            instance = new BgControlFixture();
            instance.build();
        }
        return instance;
    }

    private void build() throws Exception {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The org number matches the Entity member saved below and named in the budget cell.
        org = save(obj("bos_org", "number", "KBUD_ORG", "name", "Org kbud"));
        // These four registered fields have their ids written into the matching-rule row near the
        // end of build.
        DynamicObject fOrg = field("eb_bgcontrolbizreg", "org");
        DynamicObject fAcc = field("eb_bgcontrolbizreg", "account");
        DynamicObject fCur = field("eb_bgcontrolbizreg", "currency");
        DynamicObject fDate = field("eb_bgcontrolbizreg", "bizdate");
        // The default setting names the org and bizdate fields; these are separate
        // eb_bgcontrolfield records, not the registration fields above.
        save(obj("eb_bgcontroldefault", "fieldtable", BILL, "orgfield", field("eb_bgcontrolfield", "org"),
                "periodfield", field("eb_bgcontrolfield", "bizdate"), "simplefield", true));
        DynamicObject model = save(obj("epm_model", "number", "KBUD", "name", "Model kbud", "reporttype", "1"));
        modelId = model.getLong("id");
        int seq = 1;
        // seq gives each dimension its place, 1 for Entity up to 9 for AuditTrail, matching the
        // order of DIMS.
        for (String d : DIMS) {
            DynamicObject dim = save(obj("epm_dimension", "number", d, "name", d, "model", modelId, "dseq", seq++,
                    "membermodel", SysDimensionEnum.getEnumByNumber(d).getMemberTreemodel(), "issysdimension", true));
            dims.put(d, dim.getLong("id"));
        }
        // Some dimensions get several members, e.g. Period has three and ChangeType five; the
        // first listed for each is the one kept below.
        String[][] members = {{"Entity", "KBUD_ORG"}, {"Account", "KA1"}, {"Year", "FY2026"}, {"Period", "M_M01"},
                {"Period", "M_M12"}, {"Period", "M_YearTotal"}, {"Currency", "CNY"}, {"Version", "V1"}, {"Version", "ACTUAL"},
                {"DataType", "Budget"}, {"DataType", "Actual"}, {"ChangeType", "CurrentPeriod"}, {"ChangeType", "Occupation"},
                {"ChangeType", "Execute"}, {"ChangeType", "EBChanges"}, {"ChangeType", "ActualChanges"},
                {"AuditTrail", "EntityInput"}, {"AuditTrail", "ATTotal"}};
        // For example, Version maps to V1 and not ACTUAL, and DataType maps to Budget and not
        // Actual.
        Map<String, DynamicObject> first = new HashMap<>();
        for (String[] m : members) {
            DynamicObject mem = save(obj(SysDimensionEnum.getEnumByNumber(m[0]).getMemberTreemodel(), "number", m[1], "name", m[1],
                    "model", modelId, "dimension", dims.get(m[0]), "longnumber", m[1], "level", 1, "isleaf", true, "dseq", 1));
            if (!first.containsKey(m[0])) {
                first.put(m[0], mem);
            }
        }
        // The control version uses V1 with Budget, ACTUAL as the actual version and ATTotal as
        // audit trail, starting 2026-01-01.
        save(obj("eb_bgcontrolscenver", "model", model, "bussmodel", 0L, "version", first.get("Version"),
                "datatype", first.get("DataType"), "acversion", member("Version", "ACTUAL"),
                "audittrail", member("AuditTrail", "ATTotal"), "startdate", f.parse("2026-01-01")));
        DynamicObject reg = save(obj("eb_bgcontrolbizreg", "number", BILL, "name", "Kbud bill", "fieldtable", BILL));
        // Left unsaved until both entry lines are added.
        DynamicObject process = obj("eb_bgcontrolprocess", "number", "KBUD_P", "name", "Process kbud");
        // The first line names submit as take operation and audit as run operation, both valued by
        // the header amount.
        DynamicObject pe = process.getDynamicObjectCollection("entryentity").addNew();
        pe.set("bill", reg);
        pe.set("takeoperation", "submit");
        pe.set("takevalue", "amount");
        pe.set("runoperation", "audit");
        pe.set("runvalue", "amount");
        // a second line occupies on "save" by the bill's entry lines
        pe = process.getDynamicObjectCollection("entryentity").addNew();
        pe.set("bill", reg);
        pe.set("takeoperation", "save");
        pe.set("takevalue", "entryentity.amount");
        save(process);
        // Binds the process to the org, so bills of that org fall under it.
        save(obj("eb_bgcontrolprocessorg", "org", org, "controlprocess", process));
        // The numbers KA1 and CNY match the Account and Currency members, so a bill's account and
        // currency name the budget cell's members.
        acc = save(obj("bd_expenseitem", "number", "KA1", "name", "Travel"));
        cur = save(obj("bd_currency", "number", "CNY", "name", "Yuan"));
        // The structure row and the rule rows are keyed by the registration's id.
        DB.execute(ROUTE, "insert into t_eb_structofbill (fid, fnumber) values (?, ?)", new Object[]{reg.getLong("id"), BILL});
        // Rule group 7701 on the bill with status "1"; the bill-rule row below reuses 7701 as its
        // fid.
        DB.execute(ROUTE, "insert into t_eb_dimmaterulegroup (fid, fbill, fstatus, fnumber, fisonlycheck, fisdynamicvalue) values (?,?,?,?,?,?)",
                new Object[]{7701L, reg.getLong("id"), "1", "KG1", "0", 0});
        // Maps the org, account, currency and date registration fields to the entry, account,
        // currency and year columns, effective 2026-01-01, priority "1", metric Money.
        DB.execute(ROUTE, "insert into t_eb_dimmaterulebill (fid, fdetailid, fmodelid, fbussmodelid, fbillid, fnumber, feffectivetime,"
                + " fentryfieldid, faccountfieldid, fcurrencyfieldid, fyearfieldid, fpriority, fmetricfield) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{7701L, 7791L, modelId, 0L, reg.getLong("id"), "KS1", f.parse("2026-01-01"), fOrg.getLong("id"),
                        fAcc.getLong("id"), fCur.getLong("id"), fDate.getLong("id"), "1", "Money"});
        // Members in DIMS order: KBUD_ORG, KA1, FY2026, M_M01, CNY, V1, Budget, CurrentPeriod,
        // ATTotal.
        saveCell(BUDGET, "KBUD_ORG", "KA1", "FY2026", "M_M01", "CNY", "V1", "Budget", "CurrentPeriod", "ATTotal");
    }

    /** Saves the amount into the cube cell of the members (one per dimension, in the order of DIMS); returns the cube's number. */
    String saveCell(BigDecimal amount, String... members) {
        // The cell set has the nine dimensions and one measure, fmoney; members must be given in
        // that same dimension order.
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(members, "fmoney", amount);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures(new String[]{"fmoney"});
        // The cube comes from the model's business model, so modelId must already be set by build.
        String cube = ModelUtils.getBizModel(modelId).getCubeNumber();
        OlapServiceHelper.saveData(info, cells, cube, true, false);
        return cube;
    }

    /** A saved bill of the registered type dated in January 2026 for the given amount. */
    public DynamicObject newBill(String no, String amount) throws Exception {
        // The date 2026-01-15 falls in period M_M01 and after the version's start date; an amount
        // that is not a decimal string throws NumberFormatException.
        DynamicObject b = obj(BILL, "billno", no, "org", org, "bizdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15"),
                "amount", new BigDecimal(amount), "account", acc, "currency", cur);
        // One entry line with the same amount, read by the process line that takes
        // entryentity.amount on save.
        b.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal(amount));
        return save(b);
    }

    /** The budget cell's members, as an adjustment or a balance query names them. */
    public List<Map<String, String>> memberMaps() {
        // Six dimensions only; DataType, ChangeType and AuditTrail are left out of the map.
        Map<String, String> m = new HashMap<>();
        m.put("Entity", "KBUD_ORG");
        m.put("Account", "KA1");
        m.put("Year", "FY2026");
        m.put("Period", "M_M01");
        m.put("Currency", "CNY");
        m.put("Version", "V1");
        List<Map<String, String>> l = new ArrayList<>();
        l.add(m);
        return l;
    }

    /** The control records of one bill: "operation/amount/occtype/status" each, sorted. */
    List<String> records(Object bizId) {
        List<String> out = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("kbud", ROUTE,
                "select foperation, famount, focctype, fstatus from t_eb_bgcontrolrecord where fbizid = ?", new Object[]{String.valueOf(bizId)})) {
            while (ds.hasNext()) {
                kd.bos.algo.Row r = ds.next();
                // Strips zeros so that, e.g., 1000.00 reads "1000"; toPlainString keeps it from
                // becoming "1E+3".
                out.add(r.getString("foperation") + "/" + r.getBigDecimal("famount").stripTrailingZeros().toPlainString()
                        + "/" + r.getString("focctype") + "/" + r.getString("fstatus"));
            }
        }
        // Sorted so the result does not depend on the order the database returns rows.
        java.util.Collections.sort(out);
        return out;
    }

    private DynamicObject field(String entity, String name) {
        // Saves a record whose number, name and fieldalias are all the given name, tied to BILL by
        // fieldtable.
        return save(obj(entity, "number", name, "name", name, "fieldalias", name, "fieldtable", BILL));
    }

    /** The model's member of the dimension by its number. */
    DynamicObject member(String dim, String number) {
        // Filtered by model too, since several models may hold a member with the same number.
        return BusinessDataServiceHelper.loadSingle(SysDimensionEnum.getEnumByNumber(dim).getMemberTreemodel(), "id,number,name",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
    }

    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Reads the arguments as key/value pairs; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
