/*
 * Accumulates occupied budget amounts and keeps one ControlOccRecord per budget-member JSON and
 * request key, so that a later release can be spread across those records. addRecord feeds the
 * running total and the two-level map. occupation and negativeOcc then read the map, write trial
 * amounts into the records through setOccValue, and fill a list the caller supplies. Nothing is
 * released here.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

/**
 * 总占用额度数，当前占用记录集合
 *
 */
public class ControlOccValue {

    // 总占用额度数
    private BigDecimal occValue = BigDecimal.ZERO;

    public BigDecimal getOccValue() {
        return occValue;
    }

    /**
     * The outer key is the amount's budget-member JSON and the inner key is its request key. There
     * is one record per pair, and later amounts for the same pair are merged into it.
     */
    private HashMap<String, Map<String, ControlOccRecord>> occRecordMap = new HashMap<>(10);

    /**
     * 添加检测到额度占用数据
     * @param amount
     */
    public void addRecord(IControlAmount amount) {
        addRecord(null, amount);
    }

    /**
     * 添加检测到额度占用数据
     * 可以由外面直接传入，或从已有占用记录中取
     *
     * @param record 可以是不存在的，如果存在，会添加到对应占用对象最后
     * @param amount
     */
    public void addRecord(ControlOccRecord record, IControlAmount amount) {
        if (amount == null) {
            return;
        }
        occValue = occValue.add(amount.getOccValue());
        if (record == null) {
            // With no record given, reuse the one stored under this member JSON and request key.
            // computeIfAbsent also creates the inner map, so the put below never meets a missing
            // map.
            record = occRecordMap.computeIfAbsent(amount.getBgMemberJson(), f -> {
                return Maps.newHashMap();
            }).get(amount.getReqKey());
        }
        // A record passed in by the caller is merged into but never put into the map; only records
        // created here are registered.
        if (record == null) {
            record = new ControlOccRecord(amount);
            occRecordMap.computeIfAbsent(amount.getBgMemberJson(), f -> {
                return Maps.newHashMap();
            }).put(amount.getReqKey(), record);
        } else {
            record.addRecord(amount);
        }
    }

    /**
     * 试算扣减，确定各占用对象应释放额度数。如果仅判断是否超额，可以不传，计算出 {@link #getOccValue() 总占用额度数}后判断；
     * @param occRecords 输出，各占用对象应释放额度数
     * @param deductValue 输入，申请释放额度数
     * @param param 输入，当前扣减对象；如果该对象存在占用记录，则将其占用记录放在应扣减队列第一位
     */
    public void occupation(List<ControlOccRecord> occRecords, BigDecimal deductValue, IControlParam param) {
        // Only a positive release amount is trial-allocated; a zero, negative or null amount
        // leaves the list untouched.
        if (occRecords == null || deductValue == null || BigDecimal.ZERO.compareTo(deductValue) >= 0) {
            return;
        }
        String bgMemberJson = param == null ? "" : param.getBgMemberJson();
        List<ControlOccRecord> firstRecords = Lists.newArrayList();
        // 重新格式化占用队列
        for (Entry<String, Map<String, ControlOccRecord>> entry : occRecordMap.entrySet()) {
            for (Entry<String, ControlOccRecord> subEntry : entry.getValue().entrySet()) {
                // Records of the caller's member JSON go to the front, with the one matching its
                // request key ahead of them all; records of other members follow in map order.
                if (entry.getKey().equals(bgMemberJson)) {
                    if (subEntry.getKey().equals(param == null ? "" : param.getReqKey())) {
                        // 相同预算对象，相同reqKey，放在第一位，依次扣减
                        firstRecords.add(subEntry.getValue());
                        continue;
                    }
                    // 相同预算对象，不同reqKey，放在第一位；相同预算对象，可以优先使用自己的；
                    occRecords.add(0, subEntry.getValue());
                    continue;
                }
                occRecords.add(subEntry.getValue());
            }
        }
        for (ControlOccRecord record : firstRecords) {
            occRecords.add(0, record);
        }
        // 排序完成，释放金额，只记录值，不进行实际释放
        ControlOccRecord record = null;
        for (Iterator<ControlOccRecord> it = occRecords.iterator(); it.hasNext();) {
            ControlOccRecord r = it.next();
            record = r;
            // Each record takes the smaller of what remains and its available amount. Example:
            // releasing 150 over available amounts of 100 then 80 sets 100 and leaves 50, then
            // sets 50 and leaves 0. Every later record, and any with nothing available, is dropped
            // from the list.
            if (BigDecimal.ZERO.compareTo(record.getCanOccValue()) < 0 && BigDecimal.ZERO.compareTo(deductValue) < 0) {
                if (deductValue.compareTo(record.getCanOccValue()) < 0) {
                    record.setOccValue(deductValue);
                    deductValue = BigDecimal.ZERO;
                } else {
                    deductValue = deductValue.subtract(record.getCanOccValue());
                    record.setOccValue(record.getCanOccValue());
                }
            } else {
                it.remove();
            }
        }
    }

    /**
     * 试算负，确定各占用对象应释放额度数。如果仅判断是否超额，可以不传，计算出 {@link #getOccValue() 总占用额度数}后判断；
     * @param occRecords 输出，各占用对象应释放额度数
     * @param deductValue 输入，申请释放额度数
     */
    public void negativeOcc(List<ControlOccRecord> occRecords, BigDecimal deductValue) {
        // Only a negative amount gets through. Its size is not used: every stored record is
        // appended with its whole available amount set as the trial value.
        if (occRecords == null || deductValue == null || deductValue.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }
        for (Entry<String, Map<String, ControlOccRecord>> entry : occRecordMap.entrySet()) {
            for (Entry<String, ControlOccRecord> subEntry : entry.getValue().entrySet()) {
                ControlOccRecord r = subEntry.getValue();
                occRecords.add(r);
                r.setOccValue(r.getCanOccValue());
            }
        }
    }

}
