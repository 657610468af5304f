package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

	/**
	 * Builds the account member pojo for one formula row. It appends the main-dimension DTO, then
	 * matching DTOs in the dataset's dimension order, to the caller's newFormulaMemberDtoList.
	 * Right-side dimensions that are not in that dataset are dropped.
	 */
	private FormulaMemberPojo toFormulaMemberPojoByYearValue(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap, Map<String, Object> leftRuleAccMap, List<FormulaMemberDto> newFormulaMemberDtoList, Map<String, Object> ruleMap) {
		RuleRelationService ruleRelationService = RuleRelationService.getInstance();
		String leftDimFixJsonString = ObjUtils.getString(leftRuleAccMap.get("fdimenstionjsonfix"));

		// Only strings not already in "[{" form go through changeStr before parsing.
		if (!leftDimFixJsonString.startsWith("[{")) {
			leftDimFixJsonString = ruleRelationService.changeStr(leftDimFixJsonString);
		}
		List<FormulaMemberDto> leftFormulaMemberDtoList = JSON.parseArray(leftDimFixJsonString, FormulaMemberDto.class);

		// The first left entry supplies the main dimension; an empty list throws here.
		FormulaMemberDto leftFormulaMemberDto = leftFormulaMemberDtoList.get(0);

		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
		accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));



		String dimJsonFixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
		if (!dimJsonFixString.startsWith("[{")) {
			dimJsonFixString = ruleRelationService.changeStr(dimJsonFixString);
		}
		List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimJsonFixString, FormulaMemberDto.class);


		String mainDimNumber = leftFormulaMemberDto.getDimNumber();
		// The dataset id is taken from the first account member that resolves: the right-side
		// account, then an Account condition in the rule's use scope, then the left member when
		// the main dimension is Account. If none resolves, it stays 0.
		Long datasetId = 0L; // 根据 account 的上下文找一个就行了

		FormulaMemberDto rightAcc = null;
		for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
			if (SysDimensionEnum.Account.getNumber().equals(formulaMemberDto.getDimNumber())) {
				rightAcc = formulaMemberDto;
				break;
			}
		}
		if (rightAcc != null) {
			Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAcc.getNumber());
			if (accountMem != null) {
				datasetId = accountMem.getDatasetId();
			}
		} else {
			// 右侧 account 没有，主维度 也是 account 吗？ 主维度如果是 科目，需要去 左维度找
			if (!SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
				// 不是科目维度
				String useScopeStr = ObjUtils.getString(ruleMap.get("fusescope"));
				List<FormulaCondition> formulaConditionList = JsonUtils.readValue(useScopeStr, new TypeReference<List<FormulaCondition>>() {
				});
				for (FormulaCondition formulaCondition : formulaConditionList) {
					if (SysDimensionEnum.Account.getNumber().equals(formulaCondition.getDimensionNumber())) {
						kd.epm.eb.common.f7.MemberCondition memberCondition = formulaCondition.getMemberList().get(0);
						Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberCondition.getNumber());
						if (accountMem != null) {
							datasetId = accountMem.getDatasetId();
							break;
						}
					}
				}
			} else {
				//  科目维度
				Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftFormulaMemberDto.getNumber());
				if (accountMem != null) {
					datasetId = accountMem.getDatasetId();
				}
			}
		}

		// 获取科目对应的 数据集基础信息
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
		// When several entries share a dimension number, the first one wins.
		Map<String, FormulaMemberDto> formulaMemberMap = formulaMemberDtoList.stream().collect(
			Collectors.toMap(
				FormulaMemberDto::getDimNumber, v -> v,
				(v1, v2) -> v1
			)
		);

		FormulaMemberDto mainFormulaMemberDto = formulaMemberMap.get(mainDimNumber);
		// Falls back to the left entry when the right side has no member of the main dimension.
		if (mainFormulaMemberDto == null) {
			mainFormulaMemberDto = leftFormulaMemberDto;
		}

		Member member = modelCache.getMember(mainDimNumber,  viewsByDataSet.get(mainDimNumber), mainFormulaMemberDto.getNumber());
		accountMemberPojo.setMainDimMemberId(member.getId());

		List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
		newFormulaMemberDtoList.add(mainFormulaMemberDto);
		DimMemberPojo mainDimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, mainFormulaMemberDto);
		refDimMembers.add(mainDimMemberPojo);

		for (Dimension dimension : dimensionList) {
			if (dimension.getNumber().equals(mainDimNumber)) {
				continue;
			}
			FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimension.getNumber());
			if (formulaMemberDto != null) {
				newFormulaMemberDtoList.add(formulaMemberDto);
				DimMemberPojo dimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, formulaMemberDto);
				refDimMembers.add(dimMemberPojo);
			}
		}
		accountMemberPojo.setRefDimMembers(refDimMembers);
		return accountMemberPojo;
	}

	/**
	 * A null DTO yields an empty pojo, never null.
	 */
	public DimMemberPojo getDimMemberPojo(IModelCacheHelper modelCache, FormulaMemberDto formulaMemberDto) {
		DimMemberPojo dimMemberPojo = new DimMemberPojo();
		if (formulaMemberDto == null) {
			return dimMemberPojo;
		}
		dimMemberPojo.setId(formulaMemberDto.getId());
		dimMemberPojo.setNumber(formulaMemberDto.getNumber());
		dimMemberPojo.setName(formulaMemberDto.getName());
		dimMemberPojo.setDimNumber(formulaMemberDto.getDimNumber());
		dimMemberPojo.setDimShortNumber(formulaMemberDto.getDimShortNumber());
		dimMemberPojo.setLongNumber(formulaMemberDto.getLongNumber());


		dimMemberPojo.setViewId(formulaMemberDto.getViewId());
		dimMemberPojo.setViewNumber(formulaMemberDto.getViewNumber());

		// Only Account members get a data model number, taken from the dataset of that account
		// member.
		if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(formulaMemberDto.getDimNumber())) {
			Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
			Long datasetId = member.getDatasetId();
			DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
			String dataModelNumber = dynamicObject.getString("number");
			dimMemberPojo.setDataModelNumber(dataModelNumber);
		}

		return dimMemberPojo;

	}

	/**
	 * Maps account id to group id, and group id to the next index. Both live as long as this
	 * instance.
	 */
	private Map<Long, Long> accGroupMap=new ConcurrentHashMap<>(16);
	private Map<Long, Integer> indexMap=new ConcurrentHashMap<>(16);

	private void upMainTable(long modelId) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Long> allDataSetId=getDataSetAndBizModel(modelId);
		Map<Long, Long> allAccountDimId=getAccountDimIdAndModel(modelId);
		// If the model has no dataset-to-biz-model mapping or no account dimension, nothing is
		// updated.
		if(allAccountDimId.isEmpty()||allDataSetId.isEmpty()){
			return;
		}
		List<Object[]> valuse = new ArrayList<>(16);
		Long groupId=null;
		int index=0;
		String accountDimNum=SysDimensionEnum.Account.getNumber()+":";
		// Rules with fruletype '1' are left out of this update.
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, "select fmodel,fid,fdatasetid,faccountid,fname,fnumber,fbizctrlrangeid,fmetricid,fusescope,fformulastring from t_eb_bizruleset where FMODEL=? and fruletype <> '1' ",new Object[]{modelId})) {
			for (Row row: dataSet) {
				// The slots follow the placeholders of the update statement in order. Slot 10 is
				// the fid used in its WHERE clause.
				Object[] oneRowVal=new Object[11];
				Long dataSetId = row.getLong("fdatasetid");
				Long id = row.getLong("fid");
				Long accountId = row.getLong("faccountid");
				String number = row.getString("fnumber");
				String fname = row.getString("fname");
				Long oldBizModelId = row.getLong("fbizctrlrangeid");
				Long metricid = row.getLong("fmetricid");
				String usescope = row.getString("fusescope");
				// 跑过的就略过
				if (oldBizModelId!=null&&oldBizModelId.longValue()!=0) {
					continue;
				}
				//科目对应的规则组 获得组id
				groupId= accGroupMap.computeIfAbsent(accountId,v-> GlobalIdUtil.genGlobalLongId());
				// Indexes within a group start at 1 and go up by one per rule. For example, three
				// rules of one account get 1, 2 and 3.
				index=indexMap.computeIfAbsent(groupId,v->1);
				number.substring(0,number.lastIndexOf(":"));
				oneRowVal[10]=id;
				oneRowVal[0]=String.valueOf(dataSetId);
				Long bizModelId = allDataSetId.get(dataSetId);
				if (bizModelId==null){
					bizModelId=0L;
				}
				oneRowVal[1]= bizModelId;
				oneRowVal[2]=accountId;
				// The lookup is by model, so every row of this model gets the same main dimension
				// id. It is 0 when the model has none.
				Long accountDimId = allAccountDimId.get(modelId);
				if (accountDimId==null) {
					accountDimId=0L;
				}
				oneRowVal[3]=accountDimId;
				oneRowVal[4]= index;
				indexMap.put(groupId,++index);
				oneRowVal[5]=groupId;
				// The number is prefixed with the Account dimension number and ':' unless it
				// already starts with that number.
				if (number.startsWith(SysDimensionEnum.Account.getNumber())) {
					oneRowVal[6] = number;
				} else {
					oneRowVal[6]=accountDimNum+number;
				}

				List<FormulaCondition> useScopeList = JSON.parseArray(usescope, FormulaCondition.class);
				oneRowVal[7]=usescope;
				boolean hasMetric = useScopeList.stream()
					.anyMatch(condition -> SysDimensionEnum.Metric.getNumber().equals(condition.getDimensionNumber()));
				// When the use scope has no Metric condition, one is appended for the rule's
				// fmetricid member with range ONLY. Only then is fusescope re-serialized;
				// otherwise the stored string is written back as is.
				if (!hasMetric) {
					Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricid);
					kd.epm.eb.common.f7.MemberCondition newMember = Builder.of(kd.epm.eb.common.f7.MemberCondition::new)
						.with(kd.epm.eb.common.f7.MemberCondition::setNumber, metricMember.getNumber())
						.with(kd.epm.eb.common.f7.MemberCondition::setName, metricMember.getName())
						.with(kd.epm.eb.common.f7.MemberCondition::setRange, RangeEnum.ONLY.getIndex() + "")
						.with(kd.epm.eb.common.f7.MemberCondition::setId, metricMember.getId())
						.with(kd.epm.eb.common.f7.MemberCondition::setLongnumber, metricMember.getLongNumber())
						.with(kd.epm.eb.common.f7.MemberCondition::setProp, false)
						.build();
					Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
					FormulaCondition newScope = Builder.of(FormulaCondition::new)
						.with(FormulaCondition::setDimension, metricDim.getId())
						.with(FormulaCondition::setDimensionNumber, metricDim.getNumber())
						.with(FormulaCondition::setDimShortNumber, metricDim.getShortNumber())
						.with(FormulaCondition::setMemberList, Collections.singletonList(newMember))
						.build();
					useScopeList.add(newScope);
					oneRowVal[7] = JSON.toJSONString(useScopeList);
				}

				String fformulastring = row.getString("fformulastring");
				// Each segment after the first "MBR:[F`" starts with a function name ending at the
				// next backtick. For functions whose enum is marked cut, the name and text up to
				// the first ']' are kept, and everything up to the first ')' is dropped. For
				// example, the segment "FN`a]b)c" becomes "FN`a]c". Other segments are copied
				// unchanged.
				if (fformulastring.contains("F`")) {
					String[] splits = fformulastring.split("MBR:\\[F`");
					StringBuilder stringBuilder = new StringBuilder(splits[0]);
					stringBuilder.append("MBR:[F`");
					for (int i = 1; i < splits.length; i++) {
						String split = splits[i];
						int backtickIndex = split.indexOf('`');
						String substring = split.substring(0, backtickIndex);
						if (RuleFunctionEnum.getFunctionEnumByName(substring).isCut()) {
							String afterString = split.substring(backtickIndex + 1);
							stringBuilder.append(substring);
							stringBuilder.append('`');

							int bracketIndex = afterString.indexOf(']');
							String afterSubString = afterString.substring(0, bracketIndex+1);
							stringBuilder.append(afterSubString);

							int parenIndex = afterString.indexOf(')');
							String afterSubString2 = afterString.substring(parenIndex + 1);
							stringBuilder.append(afterSubString2);
						} else {
							stringBuilder.append(split);
						}
					}
					fformulastring = stringBuilder.toString();
				}

				oneRowVal[8] = fformulastring;
				oneRowVal[9] = fname;
				valuse.add(oneRowVal);
			}
		}
		if (valuse.size()>0) {
			String sql="update t_eb_bizruleset set fbizmodels = ?,fbizctrlrangeid = ? ,fleftmemberid = ? ,fmaindimensionid = ? ,findex = ? ,fgroupid = ? ,fnumber = ? , fusescope=? , fformulastring = ? ,fdescription = ? where fid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE,sql,valuse);
		}
	}

	// 更新 规则函数表 中 account 和 returnperiod 的成员信息
	private void upFunctionTable(long modelId) {
		List<Object[]> valuse = new ArrayList<>(16);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		try (
			DataSet dataSet = DB.queryDataSet("getBizRuleAcctInfo", BgFormConstant.DBROUTE, "select fid,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId})
		) {
			for (Row row: dataSet) {
				Object[] oneRowVal=new Object[2];
				oneRowVal[1] = row.getLong("fid");
				String ffunctioninfostr = row.getString("ffunctioninfostr");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(ffunctioninfostr, Map.class);
				if (allValues != null) {

					Object accountMemberKey = allValues.get("account");
					// Only values starting with "formult" are replaced: the serialized pojo goes
					// in the original key, and its member key goes in a separate key. The first
					// matching formula-acc row is used, and a missing row throws.
					if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{accountMemberKey.toString()});
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo accountMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
						allValues.put("accountmemberkey", accountMemberPojo.getMemberKey());

					}


					Object periodMemberKey = allValues.get("returnperiod");
					if (periodMemberKey != null && StringUtils.isNotBlank(periodMemberKey.toString()) && periodMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{periodMemberKey.toString()});
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo periodMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
						allValues.put("returnperiodmemberkey", periodMemberPojo.getMemberKey());
					}

				}

				// Every function row is written back, including rows whose values did not change.
				oneRowVal[0] = JsonUtils.getJsonString(allValues);

				valuse.add(oneRowVal);
			}
			if (valuse.size()>0) {
				String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
				DB.executeBatch(BgFormConstant.DBROUTE,sql,valuse);
			}
		}
	}
}
