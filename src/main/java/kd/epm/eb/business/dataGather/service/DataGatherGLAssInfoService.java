package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;

/**
 * Reads the assistant accounting groups of ledger balances. A group ("gl_assist", id = the
 * balance's assgrp) holds one value per assistant type; each value becomes one type range whose
 * type id is the group id and whose single sub member is the value.
 */
public class DataGatherGLAssInfoService {

    private static final DataGatherGLAssInfoService INSTANCE = new DataGatherGLAssInfoService();

    private static final String ASSIST_FORM = "gl_assist";
    private static final String FIELDS = "id,asstype.id,asstype.number,asstype.name,asstype.valuetype,"
            + "asstype.valuesource.id,asstype.flexfield,valueid,valuenumber,valuename";

    public static DataGatherGLAssInfoService getInstance() {
        return INSTANCE;
    }

    private DataGatherGLAssInfoService() {
    }

    /**
     * @param batchSize ids read per query; 0 or less reads them all at once
     * @param groupIds  assistant group ids of the balances
     * @return a modifiable list of the values of the groups
     */
    public Collection<DataGatherGLTypeRange> queryAssInfos(int batchSize, List<Long> groupIds) {
        List<DataGatherGLTypeRange> result = new ArrayList<>(DataGatherCommon.initSize);
        if (groupIds == null || groupIds.isEmpty()) {
            return result;
        }
        // 0 or less puts all ids in one query. For example, 2,500 ids with a batch size of 1,000
        // give queries of 1,000, 1,000 and 500 ids.
        int size = batchSize <= 0 ? groupIds.size() : batchSize;
        // An id repeated across batches is read once per batch, giving duplicate ranges.
        for (int from = 0; from < groupIds.size(); from += size) {
            // subList is a view of the caller's list; copying it keeps the filter from holding
            // that view.
            List<Long> batch = groupIds.subList(from, Math.min(groupIds.size(), from + size));
            for (DynamicObject row : QueryServiceHelper.query(ASSIST_FORM, FIELDS,
                    new QFilter("id", "in", new ArrayList<>(batch)).toArray())) {
                DataGatherGLTypeRange range = new DataGatherGLTypeRange();
                // The group id is the type id, so all values of one group share it.
                range.setTypeId(row.getLong("id"));
                range.setNumber(row.getString("asstype.number"));
                // Number and type number both take the assistant type's number.
                range.setTypeNumber(row.getString("asstype.number"));
                range.setTypeName(row.getString("asstype.name"));
                String valueType = row.getString("asstype.valuetype");
                // An empty or missing value type gives null; text that is not an integer throws
                // NumberFormatException.
                range.setValueType(valueType == null || valueType.isEmpty() ? null : Integer.valueOf(valueType));
                range.setTypeFormId(row.getString("asstype.valuesource.id"));
                range.setFlexField(row.getString("asstype.flexfield"));
                DataGatherGLMember value = new DataGatherGLMember();
                value.setId(row.getLong("valueid"));
                value.setNumber(row.getString("valuenumber"));
                value.setName(row.getString("valuename"));
                List<DataGatherGLMember> members = new ArrayList<>(1);
                members.add(value);
                range.setSubMembers(members);
                result.add(range);
            }
        }
        return result;
    }
}
