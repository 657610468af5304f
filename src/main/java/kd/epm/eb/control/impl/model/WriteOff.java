/*
 * Holds one write-off setting: an id, a template number and, for each write-off bill entity, a
 * six-slot string array whose positions are named by the index constants. Two factories fill it.
 * of(DynamicObject) copies each validated writeoffinfo row of a stored template. of(LinkedHashMap)
 * builds a fixed-number setting from entity numbers alone, with default slot values. Readers then
 * look up an entity through getWriteOffByBill or walk getBills.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IWriteOff;

/**
 * 反冲抵消设置，设置实体，预算抵消
 *
 */
public class WriteOff implements IWriteOff {

    /**
     * 反冲抵消id
     */
    private Long id = null;

    /**
     * @param id 反冲抵消id
     */
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return id 反冲抵消id
     */
    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * 反冲抵消模板编码
     */
    private String number = null;

    /**
     * @param number 反冲抵消模板编码
     */
    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 反冲抵消模板编码
     */
    @Override
    public String getNumber() {
        return this.number;
    }

    /**
     * key : writeoffbill<br>
     * value : String[]<br>
     * [0] : writeoffbill<br>
     * [1] : writeoffsourcebill<br>
     * [2] : writeoffentry<br>
     * [3] : writeofftype<br>
     * [4] : writeoffvalue<br>
     * [5] : writeoffsourcebillentry<br>
     */
    private Map<String, String[]> billsMap = new HashMap<String, String[]>();

    /**
     * String[]<br>
     * [0] : writeoffbill<br>
     */
    public static final int WRITE_OFF_BILL = 0;

    /**
     * String[]<br>
     * [1] : writeoffsourcebill<br>
     */
    public static final int WRITE_OFF_SOURCE_BILL = 1;

    /**
     * String[]<br>
     * [2] : writeoffentry<br>
     */
    public static final int WRITE_OFF_SOURCE_ENTRY = 2;

    /**
     * String[]<br>
     * [3] : writeofftype<br>
     */
    public static final int WRITE_OFF_TYPE = 3;

    /**
     * writeofftype = occupationwriteoff<br>
     * 预占反冲抵消
     */
    public static final String WRITE_OFF_TYPE_OCCUPATION = "occupationwriteoff";

    /**
     * writeofftype = excutewriteoff<br>
     * 执行反冲抵消
     */
    public static final String WRITE_OFF_TYPE_EXECUTE = "excutewriteoff";

    /**
     * String[]<br>
     * [4] : writeoffvalue<br>
     */
    public static final int WRITE_OFF_SOURCE_VALUE = 4;

    /**
     * String[]<br>
     * [5] : writeoffsourcebillentry<br>
     */
    public static final int WRITE_OFF_TARGET_BILL = 5;

    /**
     * 执行值常量*/
    public static final String WRITE_OFF_AMOUNT = "writeoffentry.amount";

    /**
     * 执行值常量主键*/
    public static final String WRITE_OFF_ENTRYID = "writeoffentry.id";

    /**
     * String[]<br>
     * [0] : writeoffbill<br>
     * [1] : writeoffsourcebill<br>
     * [2] : writeoffentry<br>
     * [3] : writeofftype<br>
     * [4] : writeoffvalue<br>
     * [5] : writeoffsourcebillentry<br>
     *
     * @return {@link Map<String, String[]>}
     */
    @Override
    public Map<String, String[]> getBills() {
        // Returns the backing map itself, so entries a caller adds or removes change this setting.
        return billsMap;
    }

    /**
     * @param entry WriteOfEntryfObj 反冲抵消明细
     */
    @Override
    public void addWriteOffByBill(DynamicObject entry) {
        // A null row is ignored. The writeoffbill, writeoffsourcebill and writeoffvalue references
        // are read without a null check, so they must be present; of(DynamicObject) checks the
        // first and last of these in validate beforehand.
        if (entry == null) {
            return;
        }
        String[] li = new String[6];
        // 获取反冲抵消单据
        li[WRITE_OFF_BILL] = entry.getDynamicObject("writeoffbill").getString("number");

        // 获取反冲单据
        li[WRITE_OFF_SOURCE_BILL] = entry.getDynamicObject("writeoffsourcebill").getString("number");
        // The entry reference is optional. When it is absent, slot 2 stays null, whereas slot 5
        // below becomes an empty string.
        if (entry.getDynamicObject("writeoffentry") != null) {
            // 获取反冲分录
            li[WRITE_OFF_SOURCE_ENTRY] = entry.getDynamicObject("writeoffentry").getString("number");
        }
        // 反冲抵消类型
        li[WRITE_OFF_TYPE] = entry.getString("writeofftype");

        // 反冲抵消值
        li[WRITE_OFF_SOURCE_VALUE] = entry.getDynamicObject("writeoffvalue").getString("number");

        // 抵消源单据
        DynamicObject sourceBillEntry = entry.getDynamicObject("writeoffsourcebillentry");
        li[WRITE_OFF_TARGET_BILL] = sourceBillEntry != null ? sourceBillEntry.getString("number") : "";

        // The array is keyed by slot 0, the bill entity number, so a later row for the same bill
        // replaces the earlier array.
        billsMap.put(li[0], li);

    }

    @Override
    public void addWriteOffByBill(String entitynumber) {
        // A blank or null entity number adds nothing.
        if (StringUtils.isEmpty(entitynumber)) {
            return;
        }

        // These are the defaults for a bill known only by its number: slot 1 is the literal "id",
        // slot 2 stays null, the type is the execute type and the value is the
        // writeoffentry.amount path.
        String[] li = new String[6];

        // 获取反冲抵消单据
        li[WRITE_OFF_BILL] = entitynumber;

        // 获取反冲单据
        li[WRITE_OFF_SOURCE_BILL] = "id";

        // 反冲抵消类型
        li[WRITE_OFF_TYPE] = WRITE_OFF_TYPE_EXECUTE;

        // 反冲抵消值
        li[WRITE_OFF_SOURCE_VALUE] = WRITE_OFF_AMOUNT;

        // 抵消源单据
        li[WRITE_OFF_TARGET_BILL] = "";

        // The same key rule applies as in the row variant, so a repeated entity number overwrites
        // the earlier array.
        billsMap.put(li[0], li);
    }

    /**
     *
     * @param entityNumber
     * @return String[] <br>
     *         [0] : writeoffbill<br>
     *         [1] : writeoffsourcebill<br>
     *         [2] : writeoffentry<br>
     *         [3] : writeofftype<br>
     *         [4] : writeoffvalue<br>
     *         [5] : writeoffsourcebillentry<br>
     *
     *         {@link #getBills()} get(entitnueNumber);
     */
    @Override
    public String[] getWriteOffByBill(String entityNumber) {
        // Returns null when the entity has no entry.
        return billsMap.get(entityNumber);
    }

    public static IWriteOff of(LinkedHashMap<String, List<Map<String,Object>>> writeoffMaps) {
        // Only the map's keys are used; the lists of field maps under them are not read here. A
        // null or empty map yields null rather than an empty setting.
        if (writeoffMaps != null && !writeoffMaps.isEmpty()) {
            IWriteOff writeOff = new WriteOff();
            // A setting built this way always carries id 0 and the number NoStandardWriteOff.
            writeOff.setId(0L);
            writeOff.setNumber("NoStandardWriteOff");
            for (String entityNumber : writeoffMaps.keySet()) {
                writeOff.addWriteOffByBill(entityNumber);
            }
            return writeOff;
        }
        return null;
    }

    public static IWriteOff of(DynamicObject object) {
        // A null template yields null. Otherwise a setting is always returned, even when the
        // writeoffinfo collection adds no bills.
        if (object == null) {
            return null;
        }
        IWriteOff writeOff = new WriteOff();
        writeOff.setId(object.getLong("id"));
        writeOff.setNumber(object.getString("number"));
        // 遍历反冲抵消信息
        for (DynamicObject entry : object.getDynamicObjectCollection("writeoffinfo")) {
            // Rows are added in collection order, so when bills are duplicated the last row wins.
            if (WriteOff.validate(writeOff, entry)) {
                writeOff.addWriteOffByBill(entry);
            }
        }
        return writeOff;
    }

    private static boolean validate(IWriteOff writeOff, DynamicObject entry) {
        // Returns false only for a null setting or row. A missing bill, blank type or missing
        // value is each reported through ControlException with the template number, and the last
        // two also pass the bill object. If those calls return, the row is still accepted.
        if (writeOff == null || entry == null) {
            return false;
        }
        DynamicObject writeOffBill = entry.getDynamicObject("writeoffbill");
        if (writeOffBill == null) {
            ControlException.errorWriteOffEntity(writeOff.getNumber());
        }
        if (StringUtils.isEmpty(entry.getString("writeofftype"))) {
            ControlException.errorWriteOffType(writeOff.getNumber(), writeOffBill);
        }
        if (entry.getDynamicObject("writeoffvalue") == null) {
            ControlException.errorWriteOffValue(writeOff.getNumber(), writeOffBill);
        }
        return true;
    }

}
