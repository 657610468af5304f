/*
 * Works out model start dates and filters organization lists down to the members valid in a chosen
 * year and period. filterVersionOrgTree collects the org ids from the list, and
 * getOrgChangeRecords loads their business-change and name-change records. filterOrgsByVersion
 * builds a date window with getFilterDay and sorts ids into kept and deleted sets. It then extends
 * deletion to descendants of failing non-leaf nodes, removes those rows from the caller's list in
 * place, and overwrites names with the version valid at the window end. The FROM_ constants tell
 * the shared code which field holds the org id.
 */
package kd.epm.eb.model.utils;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.enums.FyEnum;
import kd.epm.eb.common.enums.OrgBizChangeTypeEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.model.serviceHelper.TreeStructureServiceHelper;

public class EntityVersioningUtil {
	/**
	 * Source codes: 1 reads the id field, 2 entity.id, 3 org.id and 4 entity; only FROM_COMMON is
	 * passed by the public entry here.
	 */
	private static int FROM_COMMON = 1;
	private static int FROM_REPORT = 2;
	private static int FROM_CHECK = 3;
	private static int FROM_TASK = 4;
	
	private static DynamicObjectCollection queryFYFirstDay(long modelId){
		String selectFields = "startfy,beginyearofmonth,beginperiod";
		QFilter filter1 = new QFilter("id", "=", modelId);
		QFilter[] filters = { filter1 };
		return QueryServiceHelper.query("epm_model", selectFields, filters, "");
	}
	
	/**
	 * 校验实体生效日期是否为空或早于模型开始年度起始月份的1日。
	 * @param  modelId  模型ID
	 * @param  date     实体生效日期
	 * @return String   错误提示信息
	 */
	public static String checkModelDate(long modelId, Date date){
		DynamicObjectCollection dcs = queryFYFirstDay(modelId);
		// Unless exactly one model row is found, no check is made and the same empty result as for
		// a valid date is returned.
		if (dcs==null || dcs.size()!=1) {
			return "";
		}
		
		String startfy = dcs.get(0).getString("startfy");
		String beginyearofmonth = dcs.get(0).getString("beginyearofmonth");
		String beginperiod = dcs.get(0).getString("beginperiod");
		
		// The stored start year is offset by 1996, e.g. startfy "28" gives 2024. When
		// beginyearofmonth equals the FyEnum.PRE index the year moves back one, giving 2023, and
		// beginperiod supplies the month.
		int fyyear = Integer.parseInt(startfy) + 1996;
		int fymonth = Integer.parseInt(beginperiod);
		if(FyEnum.PRE.getIndex().equals(beginyearofmonth)){
			--fyyear;
		}
		LocalDate ld = LocalDate.of(fyyear, fymonth, 1);
		ZoneId zd = ZoneId.systemDefault();
		// Midnight on the first of that month, in the server's default time zone, is the earliest
		// accepted date; a null date always fails.
		ZonedDateTime zdt = ld.atStartOfDay(zd);
		Date modelEffDate = Date.from(zdt.toInstant()); 
 		
		if(date !=null && date.compareTo(modelEffDate) >= 0){
			return "";
		}
		String strfymonth = "";
		// Pads the month to two digits for the message, e.g. 4 becomes "04".
		if(fymonth<10){
			strfymonth = "0" + fymonth;
		}else{
			strfymonth = String.valueOf(fymonth);
		}
		return ResManager.loadResFormat("生效日期不可为空且不可早于%1-%2-01。", "EntityVersioningUtil_0", "epm-eb-business", fyyear, strfymonth);
	}

	/**
	 * 获取模型的开始时间
	 * @param modelId   模型ID
	 * @return Date
	 */
	public static Date getModelBeginDate(Object modelId){
		// Accepts any object whose text form is a number, such as a Long or a numeric String.
		QFilter qModel = new QFilter("id","=",Long.valueOf(modelId.toString()));
        DynamicObject model = QueryServiceHelper.queryOne("epm_model","number,startfy,beginperiod,beginyearofmonth", new QFilter[]{qModel});
        return getModelBeginDate(model);
	}
	
	/**
	 * 获取模型的开始时间
	 * @param model  模型对象
	 * @return Date
	 */
	private static Date getModelBeginDate(DynamicObject model){
		if (model == null) {
            throw new KDBizException(ResManager.loadKDString("不存在该体系。", "EntityVersioningUtil_1", "epm-eb-business", new Object[0]));
        }
		
		// Same arithmetic as checkModelDate: startfy plus 1996, less one year for the PRE type.
		// The month is not padded, so startfy 28 with beginperiod 4 yields "2024-4-01"; a parse
		// failure is swallowed and null is returned.
		int firstYear = model.getInt("startfy")+1997 - 1;
        int firstMonth = model.getInt("beginperiod");
        String beginYearType = model.getString("beginyearofmonth");
        if(FyEnum.PRE.getIndex().equals(beginYearType)){
        	--firstYear;
        }
        String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        Date date = null;
        try
        {
        	date = new CalendarHelper().parseDate(dateStr);
        }
        catch (ParseException efp)
        {
     	}
        return date;
	}

	public static void filterVersionOrgTree(DynamicObjectCollection orgTree, Long modelId, String yearNum, Long periodId) {
		filterOrgsByVersion(orgTree, modelId, yearNum, periodId, getOrgChangeRecords(orgTree, FROM_COMMON), FROM_COMMON);
	}

	private static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs, int from){
		Set<Long> set = new HashSet();
		for(int i = 0; i < orgs.size(); i ++){
			if(from == FROM_COMMON){
				set.add(orgs.get(i).getLong("id"));
			} else if(from == FROM_REPORT){
				set.add(orgs.get(i).getLong("entity.id"));
			}else if(from == FROM_CHECK){
				set.add(orgs.get(i).getLong("org.id"));
			}else if(from == FROM_TASK){
				set.add(orgs.get(i).getLong("entity"));
			}
		}
		// The query flattens both entry lists, giving one row per org, business-change and
		// name-change combination, ordered by dseq and then by each entry's seq.
		QFilter qcs = new QFilter("id", "in", set.toArray());
		DynamicObjectCollection allData = QueryServiceHelper.query("epm_entitymembertree", 
				"id,name,number,isleaf,longNumber,"
				+ "bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, "
				+ "namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
				new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");
		
		return allData;
	}

	private static void filterOrgsByVersion(List<DynamicObject> doc, Long modelId, String yearNum, Long periodId,
			DynamicObjectCollection allData, int from){
		DynamicObject modelDo = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id, beginyearofmonth", new QFilter[]{new QFilter("id", "=", modelId)});
		DynamicObject periodDo = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "id, effmonth, effday, expmonth, expday", new QFilter[]{new QFilter("id", "=", periodId)});
		Date firstDate = getFilterDay(true, modelDo, yearNum, periodDo);
		Date lastDate = getFilterDay(false, modelDo, yearNum, periodDo);
		// An unparsable year or missing period dates leave the caller's list untouched.
		if(firstDate == null || lastDate == null){
			return;
		}
		Map<Object, String> map = new HashMap<>();//ID-名称集合
		Set<Object> exist = new HashSet<>();//所有符合条件的数据的ID集合
		Set<Long> toDel = new HashSet<>();//所有不符合条件的数据的ID集合
		CalendarHelper cal = new CalendarHelper();
		for (DynamicObject tmp : allData) {
			String name = tmp.getString("namechangerds.namerds");
			Date bizeffdate = tmp.getDate("bizchangerds.bizeffdate");
			// Rows without a business effective date or without a name keep their id
			// unconditionally.
			if(bizeffdate == null || name == null) {
				exist.add(tmp.getLong("id"));
				continue;
			}
			// The first row that decides an id wins, and rows that decide nothing leave the id
			// open for its next row. Ids never decided are removed later as not existing.
			if(exist.contains(tmp.getLong("id")) || toDel.contains(tmp.getLong("id"))){
				continue;
			}
			Date bizexpdate = tmp.getDate("bizchangerds.bizexpdate");
			Date nameeffdate = tmp.getDate("namechangerds.nameeffdate");
			Date nameexpdate = tmp.getDate("namechangerds.nameexpdate");
			// A business record counts when it is in force on the window's last day: effective on
			// or before it, and expiring on or after it or never.
			if(bizeffdate.compareTo(lastDate) <= 0 && (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0)){
				//清算处置或同控处置发生在所选年度之前的，视为不存在
				if(tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) ||
						tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())){
					// Example: a window starting 2024-01-01 and a disposal effective 2023-06-30
					// give 2024 - 2023 = 1, so the org is dropped; a disposal dated within 2024
					// does not drop it.
					if(cal.getCurrentlyYear(firstDate) - cal.getCurrentlyYear(bizeffdate) > 0){
						toDel.add(tmp.getLong("id"));
						continue;
					}
				}
				// The org is kept, with this name recorded, only when a name record is also in
				// force on the last day.
				if(nameeffdate.compareTo(lastDate) <= 0 && (nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0)){
					exist.add(tmp.getLong("id"));
					map.put(tmp.getLong("id"), name);
				}
			}
		}
		
		Set<String> toDelInNotLeafLongNumbers = new HashSet<String>(16);
		
		// 这里需要加载一个树
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("epm_entitymembertree", modelId);

        allData.forEach(tmp -> {
            Long orgId = tmp.getLong("id");
            String longNumber = tmp.getString("longNumber");
            // A non-leaf node that failed takes all its descendants from the model's tree with it,
            // even ones that passed; rows repeat per change record, but adding to the set again
            // changes nothing.
            if ((toDel.contains(orgId) || !exist.contains(orgId)) && !tmp.getBoolean("isleaf")) {
                // 非叶子节点且不符合条件的节点
                toDelInNotLeafLongNumbers.add(longNumber);
                IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));
                if (node != null) {
                    // 收集所有的子节点
                    toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
                }
            }
        });
		
		// Removal happens on the caller's list in place, reading the org id from the field that
		// matches the source.
		doc.removeIf(o -> {
			Long orgId = null;
			if(from == FROM_COMMON){
				orgId = o.getLong("id");
			} else if(from == FROM_REPORT){
				orgId = o.getLong("entity.id");
			} else if(from == FROM_CHECK){
				orgId = o.getLong("org.id");
			}else if(from == FROM_TASK){
				orgId = o.getLong("entity");
			}
			return (toDel.contains(orgId)||!exist.contains(orgId));
		});
		if(doc.size() == 0){
			return;
		}
		DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
		// The property check looks only at the first remaining row's type and then applies to the
		// whole list.
		if (properties.containsKey("name") || properties.containsKey("entity") || properties.containsKey("org"))/* 判断字段是否存在 */
        {
			doc.forEach(o -> {
				if(from == FROM_COMMON){
					// For the common source the member numbered Entity keeps its own name; other
					// rows take the name valid at the window end when one was found.
					if(!"Entity".equals(o.getString("number")) && map.get(o.getLong("id")) != null){
						o.set("name", map.get(o.getLong("id")));
					}
				} else if(from == FROM_REPORT){
					if(map.get(o.getLong("entity.id")) != null){
						o.set("entity.name", map.get(o.getLong("entity.id")));
					}
				} else if(from == FROM_CHECK){
					if(map.get(o.getLong("org.id")) != null){
						o.set("org.name", map.get(o.getLong("org.id")));
					}
				}else if(from == FROM_TASK){
					if(map.get(o.getLong("entity")) != null){
						o.set("entity.name", map.get(o.getLong("entity")));
					}
				}
			});
        }
	}
	
	private static Date getFilterDay(boolean isFirst, DynamicObject modelDo, String yearNum, DynamicObject periodDo){
		// 去掉前两位字符后即为年份
		int year = 0;
		try {
			// Drops the first two characters, e.g. "FY2024" gives 2024; anything unparsable
			// returns null.
			year = Integer.parseInt(yearNum.substring(2));
		} catch (Exception e) {
			return null;
		}
		String beginyearofmonth = modelDo.getString("beginyearofmonth");
		if (FyEnum.PRE.getIndex().equals(beginyearofmonth)) {
			year--;
		}
		int month = 0;
		int day = 0;
		try {
			// The window start uses effmonth and effday and the end uses expmonth and expday; for
			// a PRE model both fall in the previous year.
			if (isFirst) {
				month = periodDo.getInt("effmonth");
				day = periodDo.getInt("effday");
			} else {
				month = periodDo.getInt("expmonth");
				day = periodDo.getInt("expday");
			}
		} catch (Exception e) {
			return null;
		}
		// Month and day are zero-padded, e.g. month 2 and day 5 give "2024-02-05".
		String dateStr = String.valueOf(year).concat("-").concat(month<10 ? "0" + month : String.valueOf(month)).concat("-").concat(day<10 ? "0" + day : String.valueOf(day));
		CalendarHelper cal = new CalendarHelper();
		try {
			return cal.parseDate(dateStr);
		} catch (ParseException e) {
			// On a parse failure a day of 29 is retried as 28, while any other day is parsed again
			// unchanged; a second failure yields null.
			if(day == 29){
				--day;
				//29日无效时改为28日
				dateStr = String.valueOf(year).concat("-").concat(month<10 ? "0" + month : String.valueOf(month)).concat("-").concat(day<10 ? "0" + day : String.valueOf(day));
			}
			try {
				return cal.parseDate(dateStr);
			} catch (ParseException e1) {
				return null;
			}
		}
	}
}
