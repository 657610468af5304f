/*
 * Supports reject-adjustment bills raised against central approval bills: it numbers them, reads
 * their reject log records, derives row statuses and before/after row values, converts amounts by
 * unit, and works out who is responsible for an adjustment or must be told about it. Row data
 * travels as Object[] arrays: a block of fixed leading cells, then one cell per template column.
 * setRowDataToMap turns the raw cells into single-key maps, so the other row helpers can find
 * values by column key instead of by position. getOldRowData feeds the JSON snapshots of a log
 * detail through buildOldRowData, and sendMessageToApproveUsers asks getSendUsers for recipients
 * before building its message from adjust records. The service is a lazily created singleton, and
 * its user-name cache is shared by all callers.
 */
package kd.epm.eb.business.rejectbill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectBill;
import kd.epm.eb.business.rejectbill.entity.RejectInfo;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RejectBillService {
	
	/**
	 * Holder class: the JVM initialises it, and so builds the single instance, on the first
	 * getInstance call, without any explicit locking.
	 */
	private static class InnerClass{
		private static RejectBillService instance = new RejectBillService();
	}
	
	public static RejectBillService getInstance(){
		return InnerClass.instance;
	}
	
	/**
	 * Private so that getInstance is the only way to get the service; the userMap name cache is
	 * therefore shared by every caller.
	 */
	private RejectBillService() {
		
	}

	private static final Log log  = LogFactory.getLog(RejectBillService.class);
    /**
     * 根据审批单号生成驳回调整单号
     * @param spNumber 审批单号
     * @return
     */
    public String getBhNumber(String spNumber) {
        // Derives the prefix by swapping "SP" for "BH" and appending an underscore, e.g. "SP001"
        // becomes "BH001_". StringUtils.replace returns null for a null spNumber, and
        // concatenation then gives the literal "null_".
        String bhNumber = StringUtils.replace(spNumber, "SP", "BH") + "_";

        // The like filter matches every existing adjustment bill with this prefix, so the suffix
        // sequence runs separately for each approval bill.
        QFilter qf = new QFilter("billnumber", "like", bhNumber + "%");

        DynamicObjectCollection list = QueryServiceHelper.query("eb_bgapplybill", "billnumber", qf.toArray());

        // No earlier adjustment bill exists for this approval bill, so numbering starts at 01.
        if (list.isEmpty()) {
            bhNumber+="01";
        } else {
            // Takes the largest number after the last underscore. A suffix that is not numeric
            // makes Integer.parseInt throw NumberFormatException.
            Integer max = list.stream().map(e->{
                String number = e.getString("billnumber");
                String last = StringUtils.substringAfterLast(number, "_");
                return Integer.parseInt(last);
            }).max(Integer::compareTo).get();
            // Pads to two digits only below 10. Max 3 gives "BH001_04", max 8 gives "_09", max 9
            // gives "_10" and max 99 gives "_100".
            if(max<9){
                bhNumber+="0"+(++max);
            }else{
                bhNumber += ++max;
            }
        }

        return bhNumber;
    }

    /**
     * 获取下一个驳回调整单号
     * @param bhNumber 当前调整单号
     * @return
     */
    public String getNextBhNumber(String bhNumber) {
        // Same suffix rule as getBhNumber, but it starts from a given number instead of the
        // database: "BH001_01" yields "BH001_02" and "BH001_09" yields "BH001_10". Input without
        // an underscore gives an empty suffix, which parseInt rejects.
        String last = StringUtils.substringAfterLast(bhNumber, "_");
        int curNumber = Integer.parseInt(last);
        int next = curNumber+1;
        String nextStr = next+"";
        if(next < 10){
            nextStr = "0"+next;
        }
        // Everything before the last underscore is kept, so any underscores inside the prefix
        // survive.
        String pre = StringUtils.substringBeforeLast(bhNumber, "_");

        return pre + "_"+nextStr;
    }
    
    
    public RejectBill getRejectBill(String bhNumber, Long modelId) {
    	// Copies only the id and the creation and modification dates and users. A bill with this
    	// number must exist, because the loaded object is used directly.
    	RejectBill rejectBill = new RejectBill();
        QFilter filter = new QFilter("billnumber", "=", bhNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_bgapplybill", filter.toArray());
        rejectBill.setId(dynamicObject.getLong("id"));
        Date createdate = dynamicObject.getDate("createdate");
        Date modifydate = dynamicObject.getDate("modifydate");
        // Reference fields are read through their id sub-property, which yields user ids rather
        // than user objects.
        Long creater = dynamicObject.getLong("creater.id");
        Long modifier= dynamicObject.getLong("modifier.id");
        rejectBill.setCreateDate(createdate);
        rejectBill.setCreator(creater);
        rejectBill.setModifier(modifier);
        rejectBill.setModifyDate(modifydate);
        return rejectBill;
    }
    
    /**
     * @param spNumber 审批单号
     * @return 调整过程记录单据
     */
    public List<RejectLog> listRejectLogBySpnumber(String spNumber) {
    	QFilter qf = new QFilter("spbillnumber", "=", spNumber);
    	return getRejectLogs(qf);
	}
    
    public List<RejectLog> listRejectLogBySpnumber(String spNumber, Long templateId) {
    	QFilter qf = new QFilter("spbillnumber", "=", spNumber);
    	// Narrows the approval-number match to one template, for callers that handle the rows of a
    	// single template.
    	qf.and("templateid", "=", templateId);
    	return getRejectLogs(qf);
    }
    
    public Set<String> getBhNumbersBySpNumber(String spNumber){
    	// The set drops duplicates when several log rows point to the same adjustment bill.
    	Set<String> result = new HashSet<>(16);
    	QFilter qf = new QFilter("spbillnumber", "=", spNumber);
    	List<RejectLog> rejectLogs = getRejectLogs(qf);
    	for(RejectLog rejectLog : rejectLogs) {
    		String bhbillNumber = rejectLog.getBhbillNumber();
    		result.add(bhbillNumber);
    	}
    	return result;
    }
    public Map<String, Set<String>> getBhNumbersBySpNumbers(Set<String> spNumbers){
    	Map<String, Set<String>> result = new HashMap<>(16);
    	// One query covers the whole set, and each log is filed under its own approval number.
    	// Approval numbers without logs are absent from the map; they are not mapped to an empty
    	// set.
    	QFilter qf = new QFilter("spbillnumber", "in", spNumbers);
    	List<RejectLog> rejectLogs = getRejectLogs(qf);
    	for(RejectLog rejectLog : rejectLogs) {
    		String bhbillNumber = rejectLog.getBhbillNumber();
    		String spbillNumber = rejectLog.getSpbillNumber();
    		Set<String> numbers = result.computeIfAbsent(spbillNumber, t -> new HashSet<>(16));
    		numbers.add(bhbillNumber);
    	}
    	return result;
    }

	private static List<RejectLog> getRejectLogs(QFilter qf) {
		// Flat query field list. The reference fields rejectuser and creater are read as plain
		// longs here, whereas getRejectLogsByFilter loads full objects and reads their .id.
		String fields = "id,spbillnumber,bhbillnumber,templateid,datajson,afterdatajson,summarydatajson,rejectstatus,rejecttxt,rejectuser,modifyrowdatajson,aftermodifyrowdatajson,creater,createdate";
		DynamicObjectCollection list = QueryServiceHelper.query("eb_billrejectlog", fields, qf.toArray());
		
		List<RejectLog> logs = new ArrayList<>(list.size());
		
		for (DynamicObject dy : list) {
			// Copies every queried field into a RejectLog through the fluent Builder. This query
			// does not read entry rows, so no RejectLogDetail is added here.
			RejectLog log = Builder.of(RejectLog::new)
					.with(RejectLog::setId,dy.getLong("id") )
					.with(RejectLog::setSpbillNumber,dy.getString("spbillnumber") )
					.with(RejectLog::setBhbillNumber,dy.getString("bhbillnumber") )
					.with(RejectLog::setTemplateId,dy.getLong("templateid") )
					.with(RejectLog::setDataJson,dy.getString("datajson") )
					.with(RejectLog::setAfterDataJson,dy.getString("afterdatajson") )
					.with(RejectLog::setSummaryDataJson,dy.getString("summarydatajson") )
					.with(RejectLog::setRejectStatus,dy.getString("rejectstatus") )
					.with(RejectLog::setRejectTxt,dy.getString("rejecttxt") )
					.with(RejectLog::setRejectuser,dy.getLong("rejectuser") )
					.with(RejectLog::setModifyrowdatajson,dy.getString("modifyrowdatajson") )
					.with(RejectLog::setAftermodifyrowdatajson,dy.getString("aftermodifyrowdatajson") )
					.with(RejectLog::setCreator,dy.getLong("creater") )
					.with(RejectLog::setCreatedate,dy.getDate("createdate") ).build();
			logs.add(log);
		}

		return logs;
	}
    
    public Object[] buildOldRowData(Object[] newRowData, Object[] oldRowData, List<BaseColumn> baseColumns, boolean isAdd) {
    	
    	// Keys of the numeric columns whose values are combined arithmetically.
    	// DimensionDataColumn is left out here, unlike in isBigDecimalCol.
    	List<String> bigDecimalKeys = baseColumns.stream()
				.filter(t -> t instanceof MeasureColumn
						|| t instanceof CalculateColumn
						|| t instanceof FixedValueColumn
						|| t instanceof NumberColumn)
				.map(BaseColumn::getKey).collect(Collectors.toList());
    	
    	// Both rows are normalised first, so each column cell is a single-key map and values can
    	// be matched by column key instead of by position.
    	newRowData = setRowDataToMap(newRowData, baseColumns);
    	oldRowData = setRowDataToMap(oldRowData, baseColumns);
    	
    	// The array is sized from the new row but filled by old-row index, so both rows are
    	// expected to have the same length.
    	Object[] beforeAdjData = new Object[newRowData.length];
    	
    	for(int i = 0; i < oldRowData.length; i++) {
    		Object oldData = oldRowData[i];
    		// Cells that are not maps, such as the fixed leading cells, are copied unchanged.
    		if(oldData instanceof Map) {
    			Map<String, Object> oldDataValueMap = (Map) oldData;
    			String oldKey = "";
    			// Finds the first numeric column, in baseColumns order, that has a value in this
    			// cell. A normalised cell holds one key, so this identifies the cell's column.
    			for(BaseColumn baseColumn : baseColumns) {
    				String key = baseColumn.getKey();
    				if(!bigDecimalKeys.contains(key)){
    					continue;
    				}
    				Object o = oldDataValueMap.get(key);
    				if (o != null) {
    					oldKey = key;
    					break;
    				}
    			}
    			// The cell carries no numeric value and is kept as it is.
    			if(StringUtils.isEmpty(oldKey)) {
    				beforeAdjData[i] = oldData;
    				continue;
    			}
    			Object oldVal = oldDataValueMap.get(oldKey);
    			// Looks for the same column in the new row by scanning its cells; the first cell
    			// with a non-null value for that key is used.
    			for(Object newData : newRowData) {
    				if(newData instanceof Map) {
    					Map<String, Object> newDataValueMap = (Map) newData;
    					Object newVal = newDataValueMap.get(oldKey);
    					if(newVal != null) {
    						Object val;
    						Map<String, Object> map = new HashMap<>(16);
    						try {
    							// Worked example: newVal 150 and oldVal 30 give "180.00" when
    							// isAdd is set and "120.00" otherwise. The stored result is a
    							// two-decimal string, not a BigDecimal.
    							if(isAdd){
									val = new BigDecimal(newVal.toString()).add(new BigDecimal(oldVal.toString()));
								}else {
									val = new BigDecimal(newVal.toString()).subtract(new BigDecimal(oldVal.toString()));
								}
								String format = String.format("%.2f", val);
								map.put(oldKey, format);
							} catch (Exception exception) {
    							log.error(exception);
    							log.info("newVal:" + newVal);
    							log.info("oldVal:" + oldVal);
								map = oldDataValueMap;
							}
							beforeAdjData[i] = map;
    						break;
    					}
    				}
    			}
    			// If the new row has no cell for this column the slot is still empty, so the old
    			// cell fills it and no result cell is left null.
    			if(beforeAdjData[i] == null) {
    				beforeAdjData[i] = oldData;
    			}
    		}else {
    			beforeAdjData[i] = oldData;
    		}
    	}
    	return beforeAdjData;
    }
    
    public boolean isBigDecimalCol(BaseColumn column) {
    	return column instanceof MeasureColumn
    		|| column instanceof DimensionDataColumn
    		|| column instanceof CalculateColumn
    		|| column instanceof NumberColumn
    		|| column instanceof FixedValueColumn;
    }
    
    /**
     * Returns the keys of all columns that isBigDecimalCol accepts; the set collapses duplicates.
     */
    public Set<String> getBigDecimalKeys(List<BaseColumn> cols){
    	Set<String> result = new HashSet<>(16);
    	for (BaseColumn col : cols) {
    		if(isBigDecimalCol(col)) {
    			result.add(col.getKey());
    		}
    	}
    	return result;
    }
    
	/**
	 * Returns true when every dimension member referenced in modifyRowData falls inside the
	 * members derived from dataJson. For each base entity, the allowed set holds every member
	 * found in dataJson, plus every member that getMember returns for it with RangeEnum.ALL in the
	 * dimension's view from dimViewMap.
	 */
	public boolean isDataJsonChildData(Object[] dataJson, Object[] modifyRowData, List<BaseColumn> baseColumns,
			IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap) {
		Map<String, Set<Long>> allMemberMap = new HashMap<>(16);
		// In each map cell only the first column that has a base entity and a Long value is used;
		// the break ends the column scan there.
		for (Object o : dataJson) {
			if (o instanceof Map) {
				for (BaseColumn baseColumn : baseColumns) {
					String baseEntityId = baseColumn.getBaseEntityId();
					String key = baseColumn.getKey();
					if (StringUtils.isEmpty(baseEntityId)) {
						continue;
					}
					Map<String, Object> valueMap = (Map) o;
					Object memberId = valueMap.get(key);
					if (memberId instanceof Long) {
						// The member is loaded by id from its base entity to get its own number
						// and its dimension's number, which the model-cache lookup needs.
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(memberId,
								baseEntityId);
						String dimNum = dynamicObject.getDynamicObject("dimension").getString("number");
						String memberNum = dynamicObject.getString("number");
						List<Member> member = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), memberNum,
								RangeEnum.ALL.getIndex());
						Set<Long> memberIdSet = member.stream().map(BaseCache::getId).collect(Collectors.toSet());
						// The member's own id is added too, so it is allowed whatever the cache
						// returns for it.
						memberIdSet.add(IDUtils.toLong(memberId));
						Set<Long> sets = allMemberMap.computeIfAbsent(baseEntityId, t -> new HashSet<>(16));
						sets.addAll(memberIdSet);
						break;
					}
				}
			}
		}
		// Second pass: one member id outside its base entity's allowed set makes the whole check
		// return false at once.
		for (Object o : modifyRowData) {
			if (o instanceof Map) {
				for (BaseColumn baseColumn : baseColumns) {
					String baseEntityId = baseColumn.getBaseEntityId();
					String key = baseColumn.getKey();
					if (StringUtils.isEmpty(baseEntityId)) {
						continue;
					}
					Map<String, Object> valueMap = (Map) o;
					Object memberId = valueMap.get(key);

					Set<Long> ids = allMemberMap.get(baseEntityId);
					if (memberId instanceof Long) {
						if (!ids.contains(IDUtils.toLong(memberId))) {
							return false;
						}
						break;
					}
				}
			}
		}
		// Also reached when either array is empty or holds no Long member values.
		return true;
	}
    
	public List<RejectLog> getRejectLogsByFilter(QFilter qf){
		
		// A full load rather than a flat query, so the entryentity collection can be walked; this
		// is why reference fields are read through .id below.
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_billrejectlog",
				"id, model, spbillnumber, bhbillnumber, templateid, datajson, summarydatajson, afterdatajson, modifyrowdatajson, aftermodifyrowdatajson, rejectstatus, rejecttxt, rejectuser, creater, createdate,"
						+ "entryentity, entryentity.fmodifyrowdatajson, entryentity.fmodifyrowdatajsonnew, entryentity.faftermodifyrowdatajson, isupdate",
				qf.toArray());
		
		List<RejectLog> logs = new ArrayList<>(16);
		
		for (DynamicObject value : load) {
			// Only some of the loaded header fields are copied; datajson is the only JSON field
			// set on the log itself.
			RejectLog rejectLog = new RejectLog();
			rejectLog.setId(value.getLong("id"));
			rejectLog.setSpbillNumber(value.getString("spbillnumber"));
			rejectLog.setBhbillNumber(value.getString("bhbillnumber"));
			rejectLog.setTemplateId(value.getLong("templateid"));
			rejectLog.setDataJson(value.getString("datajson"));
			rejectLog.setRejectStatus(value.getString("rejectstatus"));
			rejectLog.setRejectuser(value.getLong("rejectuser.id"));
			rejectLog.setCreatedate(value.getDate("createdate"));
			rejectLog.setCreator(value.getLong("creater.id"));
			DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
			// Each entry row becomes one RejectLogDetail, in entry order; its three JSON strings
			// are the inputs that getOldRowData reads.
			if(CollectionUtils.isNotEmpty(entryentity)) {
				for (DynamicObject dynamicObject : entryentity) {
					String fmodifyrowdatajson    = dynamicObject.getString("fmodifyrowdatajson");
					String fmodifyrowdatajsonnew = dynamicObject.getString("fmodifyrowdatajsonnew");
					String faftermodifyrowdatajson = dynamicObject.getString("faftermodifyrowdatajson");
					String isupdate = dynamicObject.getString("isupdate");
					RejectLogDetail rejectLogDetail = new RejectLogDetail();
					rejectLogDetail.setFmodifyrowdatajson(fmodifyrowdatajson);
					rejectLogDetail.setFmodifyrowdatajsonnew(fmodifyrowdatajsonnew);
					rejectLogDetail.setFaftermodifyrowdatajson(faftermodifyrowdatajson);
					rejectLogDetail.setIsUpdate(isupdate);
					rejectLog.addRejectLogDetail(rejectLogDetail);
				}
			}

			logs.add(rejectLog);
		}
		
		return logs;

	}
	
	/**
	 * Status text for one row. rowDimKeys is a comma-separated list of member ids, matched against
	 * the dimension key of each log's datajson. A log matches when its key contains every id of
	 * the row, in any order: for example, "11,22" matches a log key "22,11,33". Reject logs are
	 * checked first, so a row covered by both a rejected log and a handled log shows the reject
	 * text. No match gives an empty string.
	 */
	public String getRejectStatusTxtByRowDimKey(String rowDimKeys, EntryTemplateConfig entryTemplateConfig, List<RejectLog> allLog) {
		String[] rowDimMemberIds = rowDimKeys.split(",");
		
    	List<RejectLog> rejectLogs = allLog.stream().filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());
    	// Each log's datajson is parsed as one row array, so each log contributes exactly one
    	// dimension key.
    	List<Object[]> rejectLogArrayList = rejectLogs.stream().map(e -> JSON.parseArray(e.getDataJson(), Object.class)).map(List::toArray).collect(Collectors.toList());
    	List<String> rejectDimKeyList = getDimKeyByData(rejectLogArrayList, entryTemplateConfig);
    	
    	List<RejectLog> handleLog = allLog.stream().filter(e -> RejectStatusEnum.handled.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());
    	List<Object[]> handleLogArrayList = handleLog.stream().map(e -> JSON.parseArray(e.getDataJson(), Object.class)).map(List::toArray).collect(Collectors.toList());
    	List<String> handleDimKeyList = getDimKeyByData(handleLogArrayList, entryTemplateConfig);

    	for (String s : rejectDimKeyList) {
    		String[] split = s.split(",");
    		List<String> ids = Arrays.asList(split);
			boolean flag = true;
    		for (String rowDimMemberId : rowDimMemberIds) {
				if(!ids.contains(rowDimMemberId)){
					flag = false;
					break;
				}
			}
    		if(flag) {
				return RejectStatusEnum.reject.getDesc();
			}
		}
    	// Handled logs are consulted only when no reject log covers the row.
    	for (String s : handleDimKeyList) {
			String[] split = s.split(",");
			List<String> ids = Arrays.asList(split);
			boolean flag = true;
			for (String rowDimMemberId : rowDimMemberIds) {
				if(!ids.contains(rowDimMemberId)){
					flag = false;
					break;
				}
			}
			if(flag) {
				return RejectStatusEnum.handled.getDesc();
			}
		}
    	return "";
	}
	
	/**
	 * Unlike getRejectStatusTxtByRowDimKey, this expands each log row's members through the model
	 * cache. It returns two flat sets of member-id strings under the fixed keys "reject" and
	 * "handle", and both keys are present even when no log has that status.
	 */
	public Map<String, Set<String>> getAllDimChildCombination(EntryTemplateConfig entryTemplateConfig, List<RejectLog> allLog, IModelCacheHelper modelCacheHelper){
    	Map<String, Set<String>> result = new HashMap<>(16);
    	Set<String> reject = result.computeIfAbsent("reject", t -> new HashSet<>(16));
		Set<String> handle = result.computeIfAbsent("handle", t -> new HashSet<>(16));
		List<RejectLog> rejectLogs = allLog.stream().filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());
		List<Object[]> rejectLogArrayList = rejectLogs.stream().map(e -> JSON.parseArray(e.getDataJson(), Object.class)).map(List::toArray).collect(Collectors.toList());
		
		// The sets merge ids from all rows, so the result tells which members are touched, not
		// which of them occur together.
		for (Object[] row : rejectLogArrayList) {
			reject.addAll(getAllDimKeyByData(row, entryTemplateConfig, modelCacheHelper));
		}
		
		List<RejectLog> handleLog = allLog.stream().filter(e -> RejectStatusEnum.handled.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());
		List<Object[]> handleLogArrayList = handleLog.stream().map(e -> JSON.parseArray(e.getDataJson(), Object.class)).map(List::toArray).collect(Collectors.toList());

		for (Object[] row : handleLogArrayList) {
			handle.addAll(getAllDimKeyByData(row, entryTemplateConfig, modelCacheHelper));
		}
		
    	return result;
	}

	/**
	 * One key per row, in input order; duplicate rows give duplicate keys.
	 */
	public List<String> getDimKeyByData(List<Object[]> modifyData, EntryTemplateConfig entryTemplateConfig){
		List<String> dimKeyList = new ArrayList<>(10);
		for (Object[] row : modifyData) {
			String dimKey = getDimKeyByData(row, entryTemplateConfig);
			dimKeyList.add(dimKey);
		}
		return dimKeyList;
	}

    public String getDimKeyByData(Object[] rowData, EntryTemplateConfig templateConfig) {
    	// Columns whose key ends with _text are dropped before cell positions are mapped, so cells
    	// are paired with the remaining columns only.
    	List<BaseColumn> mainColumns = templateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		List<String> dimKeysList = templateConfig.getDimKeysList();
		Object[] objects = setRowDataToMap(rowData, mainColumns);
		List<Long> dimMemberIdList = new ArrayList<>(10);
		// Walks the columns in template order, so the key lists member ids in that order, e.g.
		// "101,202". Each value must be a Long or absent, because it is cast directly.
		for (BaseColumn column : mainColumns) {
			if(!dimKeysList.contains(column.getKey())){
				continue;
			}
			Object value = getValueFromRowDataArray(objects, column.getKey());
			dimMemberIdList.add((Long) value);
		}
		// StringUtils.join renders a null element as an empty string, so [101, null] becomes
		// "101,".
		return StringUtils.join(dimMemberIdList, ",");
	}

	public Set<String> getAllDimKeyByData(Object[] rowData, EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper) {
		Set<String> result = new HashSet<>(16);
		// Views are resolved from the template's dataset, so members are looked up in the view
		// that dataset uses.
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());

		List<BaseColumn> mainColumns = templateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		List<String> dimKeysList = templateConfig.getDimKeysList();
		Object[] objects = setRowDataToMap(rowData, mainColumns);
		for (BaseColumn column : mainColumns) {
			String baseEntityId = column.getBaseEntityId();
			// Only dimension-key columns that are backed by a base entity are collected and
			// expanded.
			if(StringUtils.isEmpty(baseEntityId)
					|| !dimKeysList.contains(column.getKey())) {
				continue;
			}
			Object value = getValueFromRowDataArray(objects, column.getKey());
			// The row's own id is added as a string even when its base data object cannot be
			// loaded; a null value would throw NullPointerException here.
			result.add(value.toString());
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(value, baseEntityId);
			if(dynamicObject == null){
				continue;
			}
			String dimNum = dynamicObject.getString("dimension.number");
			String memberNum = dynamicObject.getString("number");
			// Adds, as strings, the id of every member that getMember returns for RangeEnum.ALL.
			List<Member> member = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), memberNum, RangeEnum.ALL.getIndex());
			result.addAll(member.stream().map(t -> t.getId()+"").collect(Collectors.toSet()));
		}
		return result;
	}
    
    public Object[] changeRowMapValueByUnit(Object[] rowData, String unitData, List<BaseColumn> baseColumns, Set<String> currencyColumnKeys, boolean isDivide) {
    	rowData = setRowDataToMap(rowData, baseColumns);
    	// unitData is a code that getUnit turns into a power of ten, e.g. "2" gives 10^3 = 1000.
    	BigDecimal unit = getUnitData(unitData);
    	if(isDivide) {
    		// One divided by a power of ten always terminates, so divide without a scale cannot
    		// throw. Code "2" with isDivide gives a factor of 0.001; without it the factor is
    		// 1000.
    		unit = BigDecimal.ONE.divide(unit);
    	}else {
    		unit = BigDecimal.ONE.multiply(unit);
    	}
    	
    	// Cells that were already maps are the caller's own map objects, so the put below also
    	// changes the caller's row data in place, not just the returned array.
    	for(int i = 0; i < rowData.length; i++) {
    		Object o = rowData[i];
    		if(o instanceof Map) {
    			// 每个单元格只换算第一个匹配的金额列
    			for(BaseColumn baseColumn : baseColumns) {
    				String key = baseColumn.getKey();
    				Map<String, Object> valMap = (Map)o;
    				Object o1 = valMap.get(key);
    				// Only BigDecimal values in currency columns are converted; strings and other
    				// number types are skipped even in a currency column. Example: 5000 in a
    				// currency column with factor 0.001 becomes 5.00.
    				if(o1 == null || StringUtils.isEmpty(o1.toString())
    						|| !(o1 instanceof BigDecimal)
    						|| !currencyColumnKeys.contains(key)) {
    					continue;
    				}
    				valMap.put(key, changeValByUnit(o1, unit));
					rowData[i] = valMap;
					break;
    			}
    		}
    	}
    	return rowData;
    	
    }
    
    /**
     * Finds the column by key, and an unknown key makes Optional.get throw NoSuchElementException.
     * Numeric column types are parsed from the value's text; any other column type, or a failed
     * parse, yields BigDecimal.ZERO.
     */
    public BigDecimal changeValueToBigDecimal(List<BaseColumn> baseColumns, String key,Object value) {
    	BaseColumn baseColumn = baseColumns.stream().filter(t -> t.getKey().equals(key)).findFirst().get();
    	if(baseColumn instanceof MeasureColumn
        		|| baseColumn instanceof CalculateColumn
        		|| baseColumn instanceof NumberColumn
        		|| baseColumn instanceof FixedValueColumn) {
    		try {
				return new BigDecimal(value.toString());
			} catch (Exception exception) {
				log.error(getClass().getName() + ":changeValueToBigDecimal:exception:" + ThrowableHelper.toString(exception));
				log.error(getClass().getName() + ":changeValueToBigDecimal:value:" + SerializationUtils.toJsonString(value)) ;
				return BigDecimal.ZERO;
			}
    	}
		return BigDecimal.ZERO;
    }
    
    /**
     * Returns 10 raised to the exponent that getUnit gives, e.g. code "5" gives 10^6 = 1000000.
     */
    private BigDecimal getUnitData(String unitStr) {
    	int unit = getUnit(unitStr);
		return BigDecimal.TEN.pow(unit);
    }
    
    /**
     * Maps the codes "1" to "7" onto the exponents 0, 3, 4, 5, 6, 7 and 8. Any other code keeps
     * exponent 0, which is a factor of 1, and a null code makes the string switch throw
     * NullPointerException.
     */
    private int getUnit(String val) {
    	int unit = 0;
		switch (val){
			case "1":
				unit = 0;
				break;
			case "2":
				unit = 3;
				break;
			case "3":
				unit = 4;
				break;
			case "4":
				unit = 5;
				break;
			case "5":
				unit = 6;
				break;
			case "6":
				unit = 7;
				break;
			case "7":
				unit = 8;
				break;
		}

    	return unit;
    }
    

	
    /**
     * Scans the map cells in order and returns the first non-null value for the key. A key with no
     * value anywhere, or an array without map cells, gives null.
     */
    public Object getValueFromRowDataArray(Object[] rowData, String key) {
    	for(Object data : rowData) {
    		if(data instanceof Map) {
    			Map<String ,Object> map = (Map) data;
    			Object o = map.get(key);
    			if(o != null) {
    				return o;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Copies whole cells, not just values, from source to destination by matching the positions of
     * column keys. A column that is missing or null in either row is skipped, and the destination
     * keeps its cell. Both rows should already be map-normalised, since only map cells are
     * searched.
     */
    public void copyColValue(Object[] srcRowData, Object[] desRowData, List<BaseColumn> baseColumns) {
    	for(BaseColumn baseColumn : baseColumns) {
    		String key = baseColumn.getKey();
    		int index1 = getColIndexFromRowDataByKey(srcRowData, key);
    		int index2 = getColIndexFromRowDataByKey(desRowData, key);
    		if(index1 == -1 || index2 == -1) {
    			continue;
    		}
    		desRowData[index2] = srcRowData[index1];
    	}
    }
    
	/**
	 * Index of the first map cell that has a non-null value for the key, or -1 if none does.
	 */
	public int getColIndexFromRowDataByKey(Object[] rowData, String key) {
		int result = -1;
		for (int i = 0; i < rowData.length; i++) {
			Object data = rowData[i];
			if (data instanceof Map) {
				Map<String, Object> map = (Map) data;
				Object o = map.get(key);
				if (o != null) {
					result = i;
					return result;
				}
			}
		}
		return result;
	}
    
    /**
     * Checks that every dimension member id in objects2 also appears in objects1. The check runs
     * one way only, so extra ids in objects1 do not fail it, while arrays of different length fail
     * at once.
     */
    public boolean compareTowRowDataDim(Object[] objects1, Object[] objects2, List<String> dimKeysList) {
    	if(objects1.length != objects2.length) {
    		return false;
    	}
    	Set<Long> memberIds = new HashSet<>(16);
    	for (Object o : objects1){
    		if (o instanceof Map) {
    			// For each map cell, the first key in dimKeysList that holds a Long supplies the
    			// cell's id; later keys in the same cell are ignored.
    			for (String dimKey : dimKeysList) {
	    			Map<String, Object> map = (Map) o;
					Object memberId = map.get(dimKey);
					if (memberId instanceof Long) {
						memberIds.add(IDUtils.toLong(memberId));
						break;
					}
				}
			}
		}
    	for (Object o : objects2){
    		if (o instanceof Map) {
    			for (String dimKey : dimKeysList) {
	    			Map<String, Object> map = (Map) o;
					Object memberId = map.get(dimKey);
					if (memberId instanceof Long) {
						if(!memberIds.contains(IDUtils.toLong(memberId))) {
							return false;
						}
						break;
					}
				}
			}
		}
		return true;
    }
    
    /**
     * Cells below the fixed-key count, and cells that already hold a map, are copied by reference.
     * Every later raw cell i becomes a one-entry map keyed by the column at index i minus that
     * count.
     */
    public Object[] setRowDataToMap(Object[] rowData, List<BaseColumn> baseColumns) {
    	Object[] newRowData = new Object[rowData.length];
    	int fixLen = ApplyBillConstant.fixEntityTableKey.length;
    	for(int i = 0; i< rowData.length; i++) {
    		Object data = rowData[i];
    		if((i >= fixLen && !(data instanceof Map))) {
				Map<String, Object> map = new HashMap<>(4);
				// Raw cells past the last column are left null in the result instead of being
				// wrapped. Example: with two columns, raw cells at fixLen and fixLen+1 are wrapped
				// and a raw cell at fixLen+2 becomes null.
				if(i - fixLen < baseColumns.size()){
					BaseColumn baseColumn = baseColumns.get(i - fixLen);
					map.put(baseColumn.getKey(), data);
					newRowData[i] = map;
				}
			}else {
    			newRowData[i] = rowData[i];
    		}
    	}
    	return newRowData;
    }
   
    
    /**
     * Scales a BigDecimal by unit and rounds it to two decimals through String.format. Example:
     * 1234.5678 × 0.001 gives "1.23", returned as the BigDecimal 1.23.
     */
    private Object changeValByUnit(Object oldVal, BigDecimal unit) {
    	if (oldVal instanceof BigDecimal) {
			if (oldVal == BigDecimal.ZERO) {
				return new BigDecimal(String.format("%.2f",oldVal));
			}
			oldVal = ((BigDecimal)oldVal).multiply(unit);
		}
    	return new BigDecimal(String.format("%.2f",oldVal));
    }
    
    /**
     * Collects the responsible users for the selected rows and, when given, their lower-level
     * rows, then keeps one entry per user, approval node name and bill number.
     */
    public List<RejectUserDto> getRejectUserList(String billNo , List<Map<String, String>> rejectDataList, List<Map<String, String>> rejectDataAllLowLevelList
    		, Long modelId, Long datasetId, EntryTemplateConfig entryTemplateConfig){
    	List<RejectUserDto> result = new ArrayList<>(16);
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    	List<Map<String, String>> all = new ArrayList<>(16);
    	all.addAll(rejectDataList);
    	
    	if(CollectionUtils.isNotEmpty(rejectDataAllLowLevelList)) {
    		all.addAll(rejectDataAllLowLevelList);
    	}
    	
    	List<RejectUserDto> rejectUserListFromAuditRecord = getRejectUserListFromAuditRecord(billNo, all, modelId, modelCacheHelper, entryTemplateConfig);
    	result.addAll(rejectUserListFromAuditRecord);
    	Map<String, RejectUserDto> resultMap = new HashMap<>(16);
    	for(RejectUserDto rejectUserDto : result) {
    		Long userId = rejectUserDto.getUserId();
    		String approveNodeName = rejectUserDto.getApproveNodeName();
    		// The first DTO seen for a key is kept and later duplicates are dropped. Example: the
    		// same approver at the same node of bill SP1, listed twice, yields one entry.
    		String key = userId + "#" + approveNodeName + "#" + rejectUserDto.getBillNo();
    		RejectUserDto rejectUserDto1 = resultMap.get(key);
    		if(rejectUserDto1 != null) {
    			resultMap.put(key, rejectUserDto1);
    		}else {
    			resultMap.put(key, rejectUserDto);
    		}
    	}
    	// The output follows HashMap order, so the order built upstream (submissions by creation
    	// date, then audit entries) is not kept.
    	result = new ArrayList<>(resultMap.values());
    	return result;
    }
    

    /**
     * Logs only when the key is among the log signs configured for the "RejectBillService" group,
     * so each trace can be switched on by key; the value is serialised to JSON.
     */
    public void addLog(String logKey, Object logValue) {
		Set<String> logSignsFromForm = LogSignHelper.getLogSignByGropNum("RejectBillService");
		if(logSignsFromForm.contains(logKey)){
			CommonServiceHelper.handleLog(log, logKey, SerializationUtils.toJsonString(logValue));
		}
	}
    

    /**
     *
     * @Description 根据前端配置数据计算出责任主体，规则为: 编制组织参与了前端所选单据且单据的部分匹配上所选行
     * @param  rejectDataList  前段的配置行数据
     * @return
     */
    public List<RejectUserDto> getRejectUserListFromAuditRecord(String billNo , List<Map<String, String>> rejectDataList ,Long modelId, IModelCacheHelper modelCacheHelper, EntryTemplateConfig entryTemplateConfig) {
        // Builds two kinds of entries. First comes one per central approval bill found, credited
        // to the bill's creator as a submission node; then one per entry of each approval record
        // returned for the rows.
        List<RejectUserDto> result = new ArrayList<>(16);
    	Set<String> billnos = new HashSet<>(16);

    	// billnos starts empty and is handed to getAllApproveRecord. The bill query below uses
    	// whatever numbers that call puts into it, so an empty set finds no bills.
    	Set<ApproveRecord> approveRecordSet = ApproveRecordUtil.getInstance()
    			.getAllApproveRecord(billNo, modelId, rejectDataList, modelCacheHelper, billnos, entryTemplateConfig);

        QFilter filter = new QFilter("billno", "in", billnos);
        addLog("approveRecordSet:", billnos);

        filter.and(new QFilter("model", "=", modelId));

        // Sorted by creation date, oldest first, so the submission entries are added in that
        // order.
        DynamicObject[] centralbills = BusinessDataServiceHelper.load("eb_centralappbill", "id,parentid,billno,creater,centralapprptentity,centralapprptentity.centralentity,centralapprptentity.sumbillno,centralapprptentity.reportbillno,createdate,modifydate", filter.toArray(), "createdate asc");
        
        if(centralbills != null && centralbills.length > 0){
			for(DynamicObject centralbill : centralbills){
				RejectUserDto rejectUserDto1 = new RejectUserDto();
				// Default node label for a plain declaration-bill submission. It is replaced by
				// the summary-bill label when the relevant first report entry carries a central
				// entity id.
				String info = ResManager.loadKDString("申报单提交","RejectBillService_1","epm-eb-business",new Object[0]);
				long parentid = centralbill.getLong("parentid");
				String spbillno = centralbill.getString("billno");
				rejectUserDto1.setBillNo(spbillno);
				rejectUserDto1.setApproveDate(centralbill.getDate("createdate"));
				// For a child bill the label is decided by its parent's first report entry, and
				// for a top-level bill by its own. Only the first entry of the collection is
				// inspected.
				if (parentid > 0){
					DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(parentid,"eb_centralappbill");
					if (data != null){
						DynamicObjectCollection centralapprptentity = data.getDynamicObjectCollection("centralapprptentity");
						if (centralapprptentity != null && !centralapprptentity.isEmpty()){
							DynamicObject entry = centralapprptentity.get(0);
							long centralentity = entry.getLong("centralentity.id");
							if (centralentity>0){
								info = ResManager.loadKDString("汇总单提交","RejectBillService_2","epm-eb-business",new Object[0]);
							}
						}
					}
				}else {
					DynamicObjectCollection centralapprptentity = centralbill.getDynamicObjectCollection("centralapprptentity");
					if (centralapprptentity != null && !centralapprptentity.isEmpty()){
						DynamicObject entry = centralapprptentity.get(0);
						long centralentity = entry.getLong("centralentity.id");
						if (centralentity>0){
							info = ResManager.loadKDString("汇总单提交","RejectBillService_2","epm-eb-business",new Object[0]);
						}
					}
				}
				rejectUserDto1.setApproveNodeName(info);
				rejectUserDto1.setUserId(centralbill.getLong("creater.id"));
				
				rejectUserDto1.setBillNo(centralbill.getString("billno"));

				// The org shown is the name of the creator's main organisation. If that org cannot
				// be loaded, the DTO gets no org.
				Long org = UserServiceHelper.getUserMainOrgId(centralbill.getLong("creater.id"));
				DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org");
				if(bosOrg != null){
					String name = bosOrg.getString("name");
					rejectUserDto1.setApproveOrg(name);
				}

				result.add(rejectUserDto1);
			}
        }

        addLog("billno:", billNo);

        addLog("approveRecordSet:",approveRecordSet);
        // Audit entries use the approver, node, org and date recorded on each entry, together with
        // the record's bill number.
        for(ApproveRecord approveRecord : approveRecordSet) {
            String recordBillNo = approveRecord.getBillNo();
            List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();
            for(ApproveRecordEntry approveRecordEntry : approveRecordEntries) {
                RejectUserDto rejectUserDto1 = new RejectUserDto();
                rejectUserDto1.setApproveNodeName(approveRecordEntry.getApproveNode());
                rejectUserDto1.setUserId(approveRecordEntry.getApprover());
                rejectUserDto1.setApproveOrg(approveRecordEntry.getAmdinOrgName());
                rejectUserDto1.setBillNo(recordBillNo);
                rejectUserDto1.setApproveDate(approveRecordEntry.getApproveDate());
                result.add(rejectUserDto1);
            }
        }
        addLog("result:", result);


        return result;
    }
    
    /**
     * Rebuilds the before and after versions of one modified row from a log detail's three JSON
     * snapshots, under the keys "old" and "new". An empty fmodifyrowdatajsonnew gives an empty
     * map, and so does a missing after-snapshot in the branches that need it.
     */
    public Map<String, Object[]> getOldRowData(RejectLogDetail rejectLogDetail, List<BaseColumn> baseColumns) {
    	Map<String, Object[]> result = new HashMap<>(16);
    	String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
    	String fmodifyrowdatajsonnew = rejectLogDetail.getFmodifyrowdatajsonnew();
    	String faftermodifyrowdatajson = rejectLogDetail.getFaftermodifyrowdatajson();
		if(StringUtils.isEmpty(fmodifyrowdatajsonnew)) {
    		return result;
    	}
		List<Object> newRowModifyDataList = SerializationUtils.fromJsonString(fmodifyrowdatajsonnew, List.class);
		
		
		if(StringUtils.isNotEmpty(fmodifyrowdatajson)) {
			List<Object> oldRowModifyDataList = SerializationUtils.fromJsonString(fmodifyrowdatajson, List.class);
			// Index 3 of the old snapshot holds the row data type, so the old list must have at
			// least four elements.
			String dataType = oldRowModifyDataList.get(3).toString();
			// For NEW_NOTDETAIL and EDIT_NOTDETAIL rows, the old value is recomputed as after +
			// (old − new). Example: old 100, new 120 and after 150 give −20.00 first and then
			// 130.00.
			if(StringUtils.equals(dataType, EntityRowDataType.NEW_NOTDETAIL.getNumber())
					|| StringUtils.equals(dataType, EntityRowDataType.EDIT_NOTDETAIL.getNumber())) {
				if(StringUtils.isNotEmpty(faftermodifyrowdatajson)) {
					List<Object> afterRowModifyDataList = SerializationUtils.fromJsonString(faftermodifyrowdatajson, List.class);
					Object[] objects1 = buildOldRowData(oldRowModifyDataList.toArray(), newRowModifyDataList.toArray(), baseColumns, false);
					Object[] objects = buildOldRowData(afterRowModifyDataList.toArray(), objects1, baseColumns, true);
					result.put("old", objects);
					result.put("new", afterRowModifyDataList.toArray());
				}
			}else {
				// Other row types use the stored snapshots unchanged, the old one as old and the
				// new one as new.
				result.put("old", oldRowModifyDataList.toArray());
				result.put("new", newRowModifyDataList.toArray());
				
			}
		}else {
			// Without an old snapshot the old value is derived as after − new; for example, after
			// 150 and new 120 give 30.00.
			if(StringUtils.isNotEmpty(faftermodifyrowdatajson)) {
				List<Object> afterRowModifyDataList = SerializationUtils.fromJsonString(faftermodifyrowdatajson, List.class);
				Object[] objects = buildOldRowData(afterRowModifyDataList.toArray(), newRowModifyDataList.toArray(), baseColumns, false);
				result.put("old", objects);
				result.put("new", afterRowModifyDataList.toArray());
			}
		}
		
    	return result;
    }
    
    public void deleteRejectDataBySpNumbers(Set<String> spNumbers, Long modelId) {
    	
    	// Deletes, within one model, the adjustment bills whose source bill number is one of the
    	// given approval numbers, then their reject log records, in two separate delete calls.
    	QFilter filter = new QFilter("srcbillnumber", "in", spNumbers);
    	filter.and("model", "=", modelId);
    	
    	DeleteServiceHelper.delete("eb_bgapplybill", filter.toArray());
    	QFilter filter11 = new QFilter("spbillnumber", "in", spNumbers);
    	filter11.and("model", "=", modelId);
    	DeleteServiceHelper.delete("eb_billrejectlog", filter11.toArray());
    }

	/**
	 * 根据单据编号获取单据
	 * @param billno
	 * @param modelId
	 * @return
	 */
	private ApproveBill getApproveByBillno(String billno, long modelId) {
    	// Bill numbers are matched within one model only.
    	QFilter qFilter = new QFilter("billno","=", billno);
		qFilter.and(new QFilter("model","=",modelId));
		return ApproveBillUtil.getInstance().getApproveBill(qFilter);
	}


	/**
	 * 根据单据信息和配置，获取当前单据进度下受影响的审批节点和处理人信息
	 * @param bhbillnumber  驳回调整单编号
	 * @param frombillno  要驳回调整的单据
	 * @param tobillno   被驳回到的单据
	 * @param modelId
	 * @param rejectDataList
	 */
	public void sendMessageToApproveUsers(String bhbillnumber, String frombillno, String tobillno, long modelId,
			long approveUser,
			String rejectNodeName, List<Map<String, String>> rejectDataList){
		// Notifies the affected approvers that an adjustment bill is finished. For each adjusted
		// row the message lists the names of its row-dimension members and, for each changed
		// column, the first pre-adjustment value and the last post-adjustment value.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		log.info("RejectBillService#sendMessageToApproveUsers.bhbillnumber:"+ bhbillnumber);
		log.info("RejectBillService#sendMessageToApproveUsers.frombillno:"+ frombillno);
		log.info("RejectBillService#sendMessageToApproveUsers.tobillno:"+ tobillno);
		log.info("RejectBillService#sendMessageToApproveUsers.rejectNodeName:"+ rejectNodeName);
		log.info("RejectBillService#sendMessageToApproveUsers.rejectDataList:"+ SerializationUtils.toJsonString(rejectDataList));
		// Recipients cannot be worked out without both bill numbers, so nothing is sent.
		if (frombillno == null || tobillno == null) {
			return;
		}
		//计算出受影响的人
		List<Long> sendUsers = getSendUsers(frombillno, tobillno, modelId, rejectDataList);
		// The rejecting approver is always added, even when getSendUsers finds nobody; distinct()
		// then removes repeats and keeps first-seen order.
		sendUsers.add(approveUser);
		List<Long> distinctSendUsers = sendUsers.stream().distinct().collect(Collectors.toList());
		log.info("RejectBillService#sendMessageToApproveUsers.distinctSendUsers:"+ SerializationUtils.toJsonString(distinctSendUsers));
		if (distinctSendUsers.isEmpty()) {
			return;
		}

		// Adjust records are looked up by the adjustment bill number. Without them there is no
		// content, so the message is not sent.
		QFilter filter = new QFilter("rejectbillno","=",bhbillnumber);
		List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecords(filter);
		if (appAdjustRecords == null || appAdjustRecords.isEmpty()) {
			return;
		}
		// The template of the first record is used for all rows, so all records are expected to
		// share one template.
		AppAdjustRecord appAdjustRecord = appAdjustRecords.get(0);
		Long template = appAdjustRecord.getTemplate();
		DynamicObject templateDyn = QueryServiceHelper.queryOne("eb_applytemplate", "id, number, dataset, entrycfgjson_tag", new QFilter[] { new QFilter("id", "=", template) });
		Map<String,Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateDyn.getLong("dataset"));
		ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateDyn);
		// Only columns of category "h" are used. Their NumberColumn subset supplies the decimal
		// digits, and their keys and titles build the labels.
		List<BaseColumn> basecolums = columnList.getColumns().stream().filter(s->
				s.getCategory().equals("h")).collect(Collectors.toList());

		List<BaseColumn> columns = basecolums.stream().filter(column->column instanceof NumberColumn).collect(Collectors.toList());
		List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(basecolums, modelCacheHelper);
		List<String> dimKeysList = ApplyTemplateUtils.getDimKeyList(basecolums);

		Map<String, String> keyMapTitle = basecolums.stream().collect(Collectors.toMap(c->c.getKey(),c->c.getTitle()));
		Map<String,String> columnNumMapDimTitle = new HashMap<>(16);
		if (rowDimNumList != null) {
			// rowDimNumList and dimKeysList are paired by index, so dimension number i is labelled
			// with the title of dimension key i; both lists must have the same order and length.
			for (int i =0;i<rowDimNumList.size();i++){
				columnNumMapDimTitle.put(rowDimNumList.get(i),keyMapTitle.get(dimKeysList.get(i)));
			}
		}
		// Records are grouped by their dimension member values joined with commas, one group per
		// adjusted row. Each joined part is later split on "!" into a dimension number and a
		// member id.
		Map<String, List<AppAdjustRecord>> groupBymember = appAdjustRecords.stream().collect(Collectors.groupingBy(s -> s.getDimMemberMap().values().stream().map(String::valueOf).collect(Collectors.joining(","))));

		RejectInfo rejectInfo = new RejectInfo();
		rejectInfo.setRejectBillNo(bhbillnumber);
		rejectInfo.setApproveBillNo(frombillno);
		rejectInfo.setRejectNodeName(rejectNodeName);
		List<RejectInfo.RejectRowInfo> rowInfos = new ArrayList<>(16);
		rejectInfo.setRowInfo(rowInfos);
		for (Map.Entry<String, List<AppAdjustRecord>> group : groupBymember.entrySet()) {
			String key = group.getKey();
			List<AppAdjustRecord> rows = group.getValue();
			List<AdjustRecordColInfo>  colUpdates = new ArrayList<>(16);
			rows.forEach(s->{
				List<AdjustRecordColInfo> colDataInfos = s.getColDataInfos();
				colUpdates.addAll(colDataInfos);
			});
			String[] rowDimStr = key.split(",");
			Map<String, String> rowValue = new HashMap<>(16);
			RejectInfo.RejectRowInfo rowInfo = new RejectInfo.RejectRowInfo();
			rowInfo.setRowInfo(rowValue);
			rowInfos.add(rowInfo);
			for (String rowDim : rowDimStr){
				String[] split = rowDim.split("!");
				String rdim = split[0];
				// Only the template's row dimensions are shown. Each member is looked up by
				// numeric id in the dataset's view and labelled with its column title.
				if (rowDimNumList.contains(rdim)){
					String value = split[1];
					Member member = modelCacheHelper.getMember(rdim, dimViewMap.get(rdim), Long.valueOf(value));
					rowValue.put(columnNumMapDimTitle.get(rdim),member.getName());
				}
			}

			List<RejectInfo.RejectInfoDetail> colValues = new ArrayList<>(16);
			rowInfo.setColInfos(colValues);
			// Changes to the same column across the row's records are grouped and sorted by pkId.
			// The first item then holds the value before the earliest change, and the last holds
			// the value after the latest one; for example, the changes 10→20, 20→25 and 25→40
			// report 10 and 40.
			Map<String, List<AdjustRecordColInfo>> colDatas = colUpdates.stream().collect(Collectors.groupingBy(s -> s.getKey()));
			for (Map.Entry<String, List<AdjustRecordColInfo>> cgroup : colDatas.entrySet()) {
				String colKey = cgroup.getKey();
				List<AdjustRecordColInfo> coldetails = cgroup.getValue();
				coldetails.sort(new Comparator<AdjustRecordColInfo>() {
					@Override
					public int compare(AdjustRecordColInfo o1, AdjustRecordColInfo o2) {
						return o1.getPkId().compareTo(o2.getPkId());
					}
				});
				RejectInfo.RejectInfoDetail colinfo = new RejectInfo.RejectInfoDetail();
				colValues.add(colinfo);
				String colTitle = keyMapTitle.get(colKey);
				Object preAdjust = coldetails.get(0).getPreAdjust();
				Object afterAdjust = coldetails.get(coldetails.size() - 1).getAfterAdjust();
				if("".equals(preAdjust.toString()) && preAdjust.toString() == null
						&& "".equals(afterAdjust.toString()) && afterAdjust.toString() == null){
					 continue;
				}
				// Two decimals, unless a number column with this key sets its own digit count.
				Integer decimalDigit = 2;
				for (BaseColumn column : columns){
					NumberColumn numberColumn = (NumberColumn) column;
					if (numberColumn.getKey().equals(colKey)){
						decimalDigit = numberColumn.getDecimaldigit();
						break;
					}
				}
				colinfo.setColName(colTitle);
				colinfo.setPreAdjust(setFormat(preAdjust,decimalDigit));
				colinfo.setAfterAdjust(setFormat(afterAdjust,decimalDigit));
			}
		}
		String title = ResManager.loadKDString("驳回调整完成","RejectBillService_3","epm-eb-business",new Object[0]);
		// The placeholders are filled with the approval bill, the reject node, the rejecting
		// approver's name, the adjustment bill and the current user's name, with names resolved
		// through getUserName.
		String firstRow = ResManager.loadResFormat("单据%1在%2节点由【%3】驳回生成的驳回调整单%4已由【%5】处理完成，调整内容如下：","RejectBillService_4","epm-eb-business",new Object[]{rejectInfo.getApproveBillNo(),rejectInfo.getRejectNodeName(),this.getUserName(approveUser),rejectInfo.getRejectBillNo(),this.getUserName(UserUtils.getUserId())});
		String content = "";
		List<RejectInfo.RejectRowInfo> rowInfo = rejectInfo.getRowInfo();
		List<String> rows = new ArrayList<>(16);
		for (RejectInfo.RejectRowInfo rejectRowInfo : rowInfo) {
			List<String> crow = new ArrayList<>(16);
			Map<String, String> rowMap = rejectRowInfo.getRowInfo();
			for (Map.Entry<String, String> map : rowMap.entrySet()) {
				crow.add(map.getKey() + "："+ map.getValue());
			}
			List<RejectInfo.RejectInfoDetail> colInfos = rejectRowInfo.getColInfos();
			for (RejectInfo.RejectInfoDetail colInfo : colInfos) {
				crow.add(ResManager.loadResFormat("【%1：驳回前：%2，调整后：%3】","RejectBillService_5","epm-eb-business",
						new Object[]{colInfo.getColName(),colInfo.getPreAdjust(),colInfo.getAfterAdjust()}));
			}
			// Parts within a row are joined with ";". Rows are joined with ";" plus CRLF and
			// appended after the opening sentence.
			String rowstr = String.join(";",crow);
			rows.add(rowstr);
		}
		content = firstRow + String.join(";\r\n", rows);
		log.info("RejectBillService#sendMessageToApproveUsers.sendcontent:"+ content);
		// Sent as a plain message, tied to entity eb_bgapplybill, to all the distinct recipients.
		MessageInfo messageInfo= new MessageInfo();
		messageInfo.setMessageTitle(new LocaleString(title));
		messageInfo.setUserIds(distinctSendUsers);
		messageInfo.setMessageContent(new LocaleString(content));
		messageInfo.setType("message");
		messageInfo.setEntityNumber("eb_bgapplybill");
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}



	/**
	 * Name cache shared by every caller of the singleton. computeIfAbsent on this concurrent map
	 * stores nothing when the lambda returns null, so a user that cannot be loaded is looked up
	 * again next time.
	 */
	private Map<Long,String> userMap = Maps.newConcurrentMap();

	private String getUserName(Long userId){
		// Ids that IDUtils treats as null get a null name without any lookup.
		if (IDUtils.isNull(userId)) {
			return null;
		}

		return userMap.computeIfAbsent(userId,f->{
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user","id, name");
			if (user != null) {
				return user.getString("name");
			}

			return null;
		});
	}

    /**
     * Formats with exactly decimalDigit fraction digits and grouping in the default locale, with
     * NumberFormat's default half-even rounding. For example, 1234.5 with 2 digits gives
     * "1,234.50" where the locale groups with commas. A value that does not parse as a double is
     * returned as its own text.
     */
    private String setFormat(Object adjustNumber ,Integer decimalDigit){
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(decimalDigit);
		numberFormat.setMinimumFractionDigits(decimalDigit);
		numberFormat.setGroupingUsed(true);
		String formattedNumber = null;
		try{
			Double number = Double.parseDouble(adjustNumber.toString());
			formattedNumber = numberFormat.format(number);
		}catch (NumberFormatException e) {
			formattedNumber = adjustNumber.toString();
		}
		return  formattedNumber;
	}

	/**
	 * Works out which approvers to notify. Candidates are the bills in the approval chain of
	 * frombillno, plus their live child bills, whose report entity is in the allids set built
	 * below. Sibling bills of the target, and bills whose approval config does not cover the
	 * rejected rows, are removed. What is left yields approvers, minus the current user.
	 */
	public List<Long> getSendUsers(String frombillno, String tobillno, long modelId, List<Map<String, String>> rejectDataList) {
		List<Long> sendUserId = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		CentralAppBillService instance = CentralAppBillService.getInstance();
		Set<String> billNos = new HashSet<>(16);
		ApproveBill frombill = getApproveByBillno(frombillno, modelId);
		ApproveBill tobill = getApproveByBillno(tobillno, modelId);
		Long fromReportEntity = frombill.getReportEntity();
		Long toReportEntity = tobill.getReportEntity();
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(frombill.getBizModelId());
		Long viewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
		Member fromEntity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, fromReportEntity);
		Member toEntity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, toReportEntity);
		// allids keeps only the entities that are both in fromEntity.getAllMembers() and in the
		// getParents result for toEntity.
		List<Member> allMembers = fromEntity.getAllMembers();
		List<Member> parents = modelCacheHelper.getParents(viewId, toEntity,true);
		List<Long> allids = allMembers.stream().map(s -> s.getId()).collect(Collectors.toList());
		log.info("RejectBillService#getSendUsers.allids.start:"+ SerializationUtils.toJsonString(allids));
		List<Long> parentids = parents.stream().map(s -> s.getId()).collect(Collectors.toList());
		allids.retainAll(parentids);
		log.info("RejectBillService#getSendUsers.allids.end:"+ SerializationUtils.toJsonString(allids));
		Long parentId = frombill.getParentId();
		String mainBillno = "";
		// A child bill's chain is taken from its main bill, and the main bill number is removed
		// afterwards; a top-level bill's chain is taken from the bill itself.
		if (parentId != null && parentId > 0) {
			DynamicObject mainbill = BusinessDataServiceHelper.loadSingleFromCache(parentId, "eb_centralappbill");
			if (mainbill != null) {
				mainBillno = mainbill.getString("billno");
				CentralAppChain centralAppChain = instance.getCentralAppChainByBills(mainBillno, modelId);
				billNos.addAll(instance.getCentralAppChainsBillSet(centralAppChain));
			}
			log.info("RejectBillService#getSendUsers.parentId:"+ parentId);
		}else {
			CentralAppChain centralAppChain = instance.getCentralAppChainByBills(frombillno, modelId);
			billNos.addAll(instance.getCentralAppChainsBillSet(centralAppChain));
		}
		// frombillno is always included, even when the chain lookup returns nothing.
		billNos.add(frombillno);
		if (StringUtils.isNotEmpty(mainBillno)) {
			billNos.remove(mainBillno);
		}

		// Cancelled bills are dropped before children are looked up, so children of cancelled
		// bills are never added.
		QFilter removeCancleQf = new QFilter("billno", "in", billNos);
		removeCancleQf.and(new QFilter("billstatus","=",AppBillStatusEnum.CANCEL));
		DynamicObjectCollection cancleBills = QueryServiceHelper.query("eb_centralappbill", "billno", removeCancleQf.toArray());
		if (cancleBills != null && !cancleBills.isEmpty()) {
			List<String> cancelBillnos = cancleBills.stream().map(s -> s.getString("billno")).collect(Collectors.toList());
			billNos.removeIf(cancelBillnos::contains);
		}
		QFilter filter1 = new QFilter("billno", "in", billNos);
		List<Long> pkids = new ArrayList<>(16);
		DynamicObjectCollection datas = QueryServiceHelper.query("eb_centralappbill", "id", filter1.toArray());
		if (datas != null && !datas.isEmpty()) {
			for (DynamicObject data : datas) {
				pkids.add(data.getLong("id"));
			}
		}
		// Adds the non-cancelled direct child bills of every remaining chain bill.
		QFilter filter11 = new QFilter("parentid", "in", pkids);
		filter11.and(new QFilter("billstatus","!=",AppBillStatusEnum.CANCEL));
		DynamicObjectCollection datas1 = QueryServiceHelper.query("eb_centralappbill", "billno", filter11.toArray());
		if (datas1 != null && !datas1.isEmpty()) {
			for (DynamicObject data : datas1) {
				billNos.add(data.getString("billno"));
			}
		}
		log.info("RejectBillService#getSendUsers.billnos:"+ SerializationUtils.toJsonString(billNos));

		// Final candidate query: non-cancelled bills from the set whose report entity is in
		// allids. If none match, the method returns an empty list.
		QFilter allfilter = new QFilter("billno", "in",billNos);
		allfilter.and(new QFilter("billstatus","!=",AppBillStatusEnum.CANCEL));
		allfilter.and(new QFilter("reportentity","in",allids));
		DynamicObjectCollection centralbills = QueryServiceHelper.query("eb_centralappbill", "id,billno,reportentity,parentid", allfilter.toArray());
		if (centralbills!=null && ! centralbills.isEmpty()) {
			// billNos is replaced by the bills that matched, which discards every number filtered
			// out here.
			billNos = centralbills.stream().map(s -> s.getString("billno")).collect(Collectors.toSet());

			Long toparentId = tobill.getParentId();
			// If the target is a child bill, other children of the same parent with the same
			// report entity are excluded. If it is top-level, every other bill with the target's
			// report entity is excluded.
			if(toparentId != null && toparentId > 0){
				List<String> others = centralbills.stream().filter(s -> s.getLong("parentid") == toparentId
						&& s.getLong("reportentity") == toReportEntity && !s.getString("billno").equals(tobill.getBillNo()))
						.map(s -> s.getString("billno")).collect(Collectors.toList());
				log.info("RejectBillService#getSendUsers.others子单，要排除其他子单:"+ SerializationUtils.toJsonString(others));
				if (!others.isEmpty()) {
					billNos.removeIf(s -> others.contains(s));
				}
			} else {
				List<String> others = centralbills.stream().filter(s -> s.getLong("reportentity") == toReportEntity
						&& !s.getString("billno").equals(tobill.getBillNo()))
						.map(s -> s.getString("billno")).collect(Collectors.toList());
				log.info("RejectBillService#getSendUsers.others主单，要排除编制组织一样的其他单据:"+ SerializationUtils.toJsonString(others));
				if (!others.isEmpty()) {
					billNos.removeIf(s -> others.contains(s));
				}
			}
			QFilter qFilter = new QFilter("billno","in", billNos);
			qFilter.and(new QFilter("model","=",modelId));
			List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
			//过滤不符合配置的单据
			if (approveBills != null && !approveBills.isEmpty()) {
				// Main bills and bills without config are kept. A bill that has match-member
				// configs is kept only when every reject row fits at least one of its member maps.
				for (ApproveBill bill : approveBills) {
					List<ApproveBillConfig> approveconfig = bill.getApproveconfig();
					boolean mainbill = bill.isMainbill();
					if (approveconfig==null || mainbill) continue;
					List<ApproveBillConfig> finds = approveconfig.stream().filter(s -> !s.getMatchMemberIds().isEmpty()).collect(Collectors.toList());
					//遍历配置的单据，在run对应的维度和成员里面，调整单的维度成员不在这些成员下的，不显示
					if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(finds)) {
						List<Map<String, Set<Long>>> filterdatas = new ArrayList<>(16);
						for (ApproveBillConfig find : finds) {
							filterdatas.addAll(find.getMatchMemberIds());
						}
						//判断面前调整的单据在不在被填报过数据范围内
						List<Boolean> isContainbillno = new ArrayList<>(16);
						for (Map<String, String> rejectRow : rejectDataList) {
							boolean allcontain = false;
							// A row fits a member map when, for each of the row's dimensions
							// present in the map, either the map's set is empty or one of the
							// row's comma-separated values resolves through getMember to an id in
							// the set. Dimensions absent from the map, and empty row values, add
							// no check. Example: the row {Account: "A1,A2"} fits a map whose
							// Account set holds the id of A2.
							for (Map<String, Set<Long>> filterdata : filterdatas) {
								List<Boolean> isMatchs = new ArrayList<>(16);
								for (Map.Entry<String, String> stringStringEntry : rejectRow.entrySet()) {
									String rejectDimNumber = stringStringEntry.getKey();
									Set<String> centralDims = filterdata.keySet();
									if (centralDims.contains(rejectDimNumber)) {
										Set<Long> centralMembers = filterdata.get(rejectDimNumber);
										if (centralMembers != null && !centralMembers.isEmpty()) {
											String rejectValues = stringStringEntry.getValue();
											if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rejectValues)) {
												String[] arrvalues = rejectValues.split(",");
												// 判断成员是否有包含关系
												boolean ischildcontain = false;
												for (String arrvalue : arrvalues) {
													Member member = modelCacheHelper.getMember(rejectDimNumber, dimViewMap.get(rejectDimNumber), arrvalue);
													if (member != null && centralMembers.contains(member.getId())) {
														ischildcontain = true;
														break;
													}
												}
												isMatchs.add(ischildcontain);
											}
										} else {
											isMatchs.add(true);
										}
									}
								}
								if (isMatchs.isEmpty() || isMatchs.stream().allMatch(s -> s)) {
									allcontain = true;
									break;
								}
							}
							isContainbillno.add(allcontain);
						}
						// An empty rejectDataList leaves this list empty, and allMatch over an
						// empty stream is true, so the bill is kept.
						if (!isContainbillno.stream().allMatch(s -> s)) {
							billNos.remove(bill.getBillNo());
							log.info("RejectBillService#getAllApproveRecord.removebillno:"+bill.getBillNo());
						}
					}
				}
			}
			log.info("RejectBillService#getSendUsers.recordbillnos:"+ SerializationUtils.toJsonString(billNos));
			// Approval records are fetched for the bills that remain after filtering.
			Map<String, ApproveRecord> approveRecords = ApproveRecordUtil.getInstance().getApproveRecords(billNos);
			if (approveRecords!=null && approveRecords.size() >0) {
				// This looks up the record of the target bill; the record map is keyed by bill
				// number, and a target bill without a record contributes no approvers of its own.
				ApproveRecord approveRecord = approveRecords.get(tobillno);
				List<ApproveRecordEntry> approveRecordEntries = approveRecord == null ? new ArrayList<>(0) : approveRecord.getApproveRecordEntries();
				// In the target bill's record, if the current user has an entry, only approvers of
				// entries with a larger id than the user's first entry are notified; otherwise all
				// of its approvers are. Example: entries 1, 2 and 3 with the current user at 2
				// notify only the approver of entry 3.
				long currUserId = RequestContext.get().getCurrUserId();
				Optional<ApproveRecordEntry> first = approveRecordEntries.stream().filter(s -> s.getApprover().equals(currUserId)).findFirst();
				if (first.isPresent()) {
					Long id = first.get().getId();
					List<Long> userids = approveRecordEntries.stream().filter(s->s.getId().compareTo(id)>0).map(ApproveRecordEntry::getApprover).collect(Collectors.toList());
					sendUserId.addAll(userids);
				} else {
					List<Long> userids = approveRecordEntries.stream().map(ApproveRecordEntry::getApprover).collect(Collectors.toList());
					sendUserId.addAll(userids);
				}

				// Every other record adds all of its approvers; when the target bill has no
				// record, every record does.
				for (Map.Entry<String, ApproveRecord> stringApproveRecordEntry : approveRecords.entrySet()) {
					ApproveRecord value = stringApproveRecordEntry.getValue();
					if (approveRecord == null || !Objects.equals(value.getId(), approveRecord.getId())){
						List<ApproveRecordEntry> otherappentrys = value.getApproveRecordEntries();
						if (otherappentrys!=null && !otherappentrys.isEmpty()) {
							sendUserId.addAll(otherappentrys.stream().map(ApproveRecordEntry::getApprover).collect(Collectors.toList()));
						}
					}
				}

				//去掉自己，自己不用给自己发
				sendUserId.removeIf(s -> s.equals(currUserId));
			}
		}

		// The list may still hold duplicates; sendMessageToApproveUsers removes them before
		// sending.
		log.info("RejectBillService#getSendUsers.sendUserId:"+ SerializationUtils.toJsonString(sendUserId));
		return sendUserId;
	}
}
