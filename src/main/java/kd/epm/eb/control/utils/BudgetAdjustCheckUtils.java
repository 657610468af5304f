/*
 * Computes budget adjustment amounts or occupation amounts for adjustment checks, keyed by a
 * model's dimension members, and turns checked balances into display rows for a modal result form.
 * getAdjustValueMap drives the main path. It keys each entry on its own, marks entries that must
 * not join totals, deep-copies the list, collapses custom dimension members to the dimension
 * number, then groups the copies through getCompareDataKey and sums them. A key is built from the
 * model id, each non-ignored dimension's member from getMemberNumberByCompareData, the period and,
 * optionally, the bill number. getBatchBillSameCheckDataMap reuses that grouping across bills and
 * writes each group's sum back into its entries, while the remaining static helpers format
 * members, settings and labels for display.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 调整检查预算余额工具类
 */
public class BudgetAdjustCheckUtils {
	
	/**
	 * Used only by depCopy, to record the message of a failed serialization before the business
	 * exception is thrown.
	 */
	private static final Log log = LogFactory.getLog(BudgetAdjustCheckUtils.class);

    //调整金额
    public final static String ADJUST_VALUE = "adjustValue";

    //预算占用
    public final static String SUBMIT_VALUE = "submitValue";

    /**
     * 调整检查预算余额表单显隐字段值
     */
    public static final String ADJUST_CHECK_BALANCE_KEY = "adjustcheckbalance";

    /**
     * 调整检查
     */
    public final static String ADJUST_CHECK_BAR = "adjustcheck";

    /**
     * 提交
     */
    public final static String SUBMIT_BAR = "submit";

    /**
     * 组装主键获取对应的调整值或占用提交值
     * 已按自定义维度展开
     * @param finalDataByPeriodAndOrg 差异数据列表
     * @param valueType 调整值或占用提交值
     * @param formType    单据类型
     * @return 调整值Map
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType, String formType) {
        // key实际为：组织、科目、币别维度等、预算期间
        Map<String, BigDecimal> map = new HashMap<>(finalDataByPeriodAndOrg.size());

        // An empty list returns the empty map at once. The later steps read the model and business
        // model ids from the first entry, so they need at least one entry.
        if (CollectionUtils.isEmpty(finalDataByPeriodAndOrg)) {
            return map;
        }

        // First pass: each entry is keyed with its real custom dimension members and its bill
        // number, and its own amount is put into map. Entries whose keys coincide overwrite each
        // other instead of adding up. The totals computed at the end go into the same map. For
        // entries without custom dimensions both passes build the same key, so the summed value
        // replaces the single one.
        getAdjustCheckValueMapByCustomDim(finalDataByPeriodAndOrg, valueType, map, false, formType);
        
        Long model = finalDataByPeriodAndOrg.get(0).getModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        // Only for models that are not EB models: an account whose dataset carries custom
        // dimensions, none of which is a control dimension of the business model, is marked so
        // that its entries are left out of the totals.
        if(!modelCacheHelper.getModelobj().isModelByEB()){//模型是否包含控制维度的值，如果不包含，则不展开控制维度，不展开的话只按照科目来判断可见性和是否可编辑
        	List<Dimension> dimensionByModel = BgDimensionServiceHelper.getDimensionByModel(model);
        	BizModel bizModel = ModelUtils.getBizModel(model);
        	Long businessModelId = finalDataByPeriodAndOrg.get(0).getBizmodel();
            bizModel.setControlBusModelId(businessModelId);
            // queryControlDimension is called for its effect on bizModel, because getControlDims
            // is read right after. When that set is empty, no entry is marked.
            BgControlUtils.queryControlDimension(bizModel);
            Set<Long> controlDims = bizModel.getControlDims();
            if(CollectionUtils.isNotEmpty(controlDims)){
            	dimensionByModel = bizModel.filterControlDims(dimensionByModel);
                List<String> controlDimensionNumbers = dimensionByModel.stream().map(Dimension::getNumber).collect(Collectors.toList());
                // Keeps only the non-preset control dimensions, by number, as the model cache
                // knows them, so preset dimensions never decide the flag.
                List<String> controlDimNumbersByCache = modelCacheHelper.getDimensionList(controlDimensionNumbers.toArray(new String[0]))
						.stream().filter(e -> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                	String accountNumber= compareDataPojo.getAccountNumber();
                	// The account's dataset decides which dimensions the entry's data can carry.
                	// Its non-preset dimension numbers are then compared with the control list.
                	Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
                	Long datasetId = accountMember.getDatasetId();
                	List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
                	List<String> dimensionNumbers = dimensionList.stream().filter(e -> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                	boolean hasControlDim = false;
                	for(String dimensionNumber : dimensionNumbers) {
                		if(controlDimNumbersByCache.contains(dimensionNumber)) {
                			hasControlDim = true;
                			break;
                		}
                	}
                	// Here no dataset dimension is a control dimension, so removeAll changes
                	// nothing and the test reduces to whether the dataset has any custom dimension
                	// at all. Example: a dataset with custom dimensions Project and Product, while
                	// only Supplier is a control dimension, gets flagged; a dataset with no custom
                	// dimension keeps its flag.
                	if(!hasControlDim) {
                		dimensionNumbers.removeAll(controlDimNumbersByCache);
                		if(dimensionNumbers.size()>0) {
                			compareDataPojo.setAdjustTotalFlag(false);//不包含的科目维度不参与累加合计
                		}
                	}
				}
            }
        }
        
        //有跳过聚合并穿透汇总标识的不纳入计算金额
        handleUserDefinedMemberParentsAggoprt(finalDataByPeriodAndOrg, modelCacheHelper);
        
        
        //深拷贝资金分录list集合，避免修改原有的自定义维度的成员值
        List<CompareDataPojo> finalDataByPeriodAndOrgAndCustomDim = depCopy(finalDataByPeriodAndOrg);
        // The copy must be made after both flagging steps: the copies take over the
        // adjustTotalFlag values. The rewrite of custom members below then changes only the
        // copies, so the caller's entries keep their real members.
        if(CollectionUtils.isNotEmpty(finalDataByPeriodAndOrgAndCustomDim)) {
        	//重新自定义维度主键的成员值，并按自定义维度展开
        	for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrgAndCustomDim) {
        		Map<String, String> customDimMemberMap = compareDataPojo.getCustomdimMemberMap();
        		// Each custom dimension is mapped to its own number, so every member of that
        		// dimension yields the same key part. Example: {Project: P01} becomes {Project:
        		// Project}, which merges entries for P01 and P02 that agree on everything else.
        		// Entries with a null or empty map are left as they are.
        		if(customDimMemberMap != null && customDimMemberMap.size() > 0) {
        			Map<String,String> customDimRootMemberMap = new HashMap<>(customDimMemberMap.size());
            		if(customDimMemberMap != null && customDimMemberMap.size() > 0) {
            			for (Map.Entry<String, String> entry : customDimMemberMap.entrySet()) {
                			String key = entry.getKey();
							customDimRootMemberMap.put(key,key);
                		}
            		}
            		compareDataPojo.setCustomdimMemberMap(customDimRootMemberMap);
        		}
        	}
        	
        	//按自定义维度展开，并同与组合维度的数据累计
        	Map<String, List<CompareDataPojo>> compareDataListCustomDimRootMap = getSameKeyCompareDataPojoListMap(finalDataByPeriodAndOrgAndCustomDim, valueType,formType, true, true);
        	// The copies are grouped with customTotalFlag true and the bill number in the key, so
        	// entries are summed within one bill but not across bills.
        	if(compareDataListCustomDimRootMap != null && compareDataListCustomDimRootMap.size() > 0) {
        		for (Map.Entry<String, List<CompareDataPojo>> entry : compareDataListCustomDimRootMap.entrySet()) {
        			String key = entry.getKey();
        			List<CompareDataPojo> value = entry.getValue();
        			BigDecimal totalValue = BigDecimal.ZERO;
        			for (CompareDataPojo compareDataPojo : value) {
        				// Entries flagged by the control-dimension check or the skip-aggregation
        				// check add nothing. Their group key is still written with whatever the
        				// other entries sum to, which may be zero.
        				if(!compareDataPojo.getAdjustTotalFlag()) {//不参与累加合计的不加上，例如差异对象中汇总的维度，汇总了控制维度，预算管理与日常核算不同
        					continue;
        				}
        				// valueType picks the summed field, and any other value leaves the total
        				// at zero. A null amount counts as zero. Example: adjustdata 100 and 50
        				// plus one flagged entry of 30 in the same group give 150.
        				if(ADJUST_VALUE.equals(valueType)) {
        					 BigDecimal currentValue = compareDataPojo.getAdjustdata() != null ? compareDataPojo.getAdjustdata() : BigDecimal.ZERO;
        					 totalValue = totalValue.add(currentValue);
        				} else if(SUBMIT_VALUE.equals(valueType)) {
        					BigDecimal currentValue = compareDataPojo.getSubmitValue() != null ? compareDataPojo.getSubmitValue() : BigDecimal.ZERO;
        					totalValue = totalValue.add(currentValue);
        				}
        				
        			}
        			// Total keys are put after the first-pass keys, so where a key exists in both
        			// passes the total wins.
        			map.put(key, totalValue);
        		}
        	}
        }
        return map;
    }

    /**
     * 有跳过聚合并穿透汇总标识的不纳入计算金额
     * @param finalDataByPeriodAndOrg
     * @param modelCacheHelper
     */
    private static void handleUserDefinedMemberParentsAggoprt(List<CompareDataPojo> finalDataByPeriodAndOrg,
    		IModelCacheHelper modelCacheHelper) {
    	if(CollectionUtils.isEmpty(finalDataByPeriodAndOrg)) {
    		return;
    	}
    	// A single business model id, taken from the first entry, selects the view for each
    	// dimension for every entry.
    	Long businessModelId = finalDataByPeriodAndOrg.get(0).getBizmodel();
		Map<String, Long> views = new HashMap<>(16);
		// Without a business model id the map stays empty and each member lookup uses view id 0.
		if (IDUtils.isNotEmptyLong(businessModelId)) {
			//获取各维度穿透视图信息
			views = modelCacheHelper.getViewsByBusModel(businessModelId);
		} 
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
			Map<String, String> customDimMemberMap = compareDataPojo.getCustomdimMemberMap();
			if(customDimMemberMap != null && customDimMemberMap.size() > 0) {
				for (Map.Entry<String, String> entry : customDimMemberMap.entrySet()) {
					String dimNumber = entry.getKey();
					String memberNumber = entry.getValue();

					Long viewId = views.get(dimNumber) == null ? 0L : views.get(dimNumber);
					Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
					List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
					// An entry is excluded from totals when any parent of any of its custom
					// members, within that dimension's view, has the SKIP aggregation sign. The
					// break stops checking the entry's other dimensions once one has matched.
					boolean hasSkip = parents.stream().anyMatch(e -> AggOprtEnum.SKIP.getSign().equals(e.getAggType()));
					if(hasSkip) {
						compareDataPojo.setAdjustTotalFlag(false);
						break;
					}
				}
			}
		}
    }

	/**
     * list深拷贝
     * @param srcList 待拷贝数据
     * @return 返回拷贝数据列表
     */
	public static <T> List<T> depCopy(List<T> srcList) {
        List<T> desList;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The whole list makes a round trip through Java serialization in memory, so the list and
        // every object it reaches must be Serializable. The result is built from fresh objects, so
        // changing it leaves srcList untouched.
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(byteArrayOutputStream);
            outputStream.writeObject(srcList);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            desList = (List<T>) objectInputStream.readObject();

        } catch (Exception e) {
        	// Any failure, including a non-serializable element, is logged with its message and
        	// rethrown as a localized business exception; no partial copy is returned.
        	log.info("adjust check balance list deep copy error: " + e.getMessage());
        	throw new KDBizException(ResManager.loadKDString("分录列表深拷贝失败","BudgetAdjustCheckUtils_6", "epm-eb-business", new Object[]{}));
        }
        return desList;
    }

    /**
     * 按自定义维度展开，并同与组合维度的数据分录累计
     * @param finalDataByPeriodAndOrg 差异数据列表
     * @param valueType 调整值或占用提交值
     * @param formType 单据类型
     * @param customTotalFlag 自定义维度是否累计,值是否累计
     * @param billNumberFlag 是否区分单据编号：累计时单据内分录累加，单据间分录提交值不能累计
     * @return
     */
    private static Map<String, List<CompareDataPojo>> getSameKeyCompareDataPojoListMap(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType,String formType,boolean customTotalFlag, boolean billNumberFlag) {
        Map<String, List<CompareDataPojo>> compareDataListCustomDimRootMap = new HashMap<>(finalDataByPeriodAndOrg.size());
        //这里拿modelId 是因为部分维度 如产品维度在有些表中没有这个字段
        Long modelId = finalDataByPeriodAndOrg.get(0).getModel();
        // A missing or zero model id stops the check with a business exception before any key is
        // built.
        if(modelId == null || modelId == 0){
            throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id", "BudgetAdjustCheckUtils_0", "epm-eb-business", new Object[]{}));
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long busModeId = 0L;
        // 需要组合的映射
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = new ArrayList<>(16);
        // EB models key on every dimension of the model. Other models key on the dimensions of the
        // first entry's business model, and that one list is used for all entries.
        boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
        if(modelByEB){
            dimensionList = modelCacheHelper.getDimensionList();
        }else {
            busModeId = finalDataByPeriodAndOrg.get(0).getBizmodel();
            dimensionList = modelCacheHelper.getDimensionListByBusModel(busModeId);
        }
        
        //数据类型
        String dataTypeNumber = finalDataByPeriodAndOrg.get(0).getDatatypeNumber();

        // The data type is read once from the first entry and used in every key. Entries with
        // equal keys go into one list, in input order.
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            StringBuilder dataKey = getCompareDataKey(valueType, formType, modelId, dimensionList, modelByEB, dataTypeNumber, compareDataPojo,customTotalFlag, billNumberFlag);
            String customKey = dataKey.toString();
            List<CompareDataPojo> customRootCompareDataPojoList = compareDataListCustomDimRootMap.computeIfAbsent(customKey, v-> new ArrayList<>(finalDataByPeriodAndOrg.size()));
            customRootCompareDataPojoList.add(compareDataPojo);
        }
        return compareDataListCustomDimRootMap;
    }

	/**
	 * Builds the grouping key in this order: modelId!, then dimNumber_member! for each dimension
	 * outside the ignore set whose member is non-empty, then the period part, then, when
	 * billNumberFlag is set, billnumber_ and the bill number with no trailing separator. Example
	 * for EB model 5 with Entity E01, Account A01, year Y1, period M03 and bill B9:
	 * 5!Entity_E01!Account_A01!<period dimension number>_Y1_M03!billnumber_B9. Dimension order
	 * follows dimensionList, so keys only match when built from the same list.
	 */
	@NotNull
	private static StringBuilder getCompareDataKey(String valueType, String formType, Long modelId,
												   List<kd.epm.eb.common.cache.impl.Dimension> dimensionList, boolean modelByEB, String dataTypeNumber, CompareDataPojo compareDataPojo, boolean customTotalFlag, boolean billNumberFlag) {
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(modelId).append("!");
		Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
		for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
			if(ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())){
				continue;
			}
			String memberNumber = getMemberNumberByCompareData(dimension, compareDataPojo, modelId, dataTypeNumber, customTotalFlag, valueType, formType);
			// Preset dimensions not named in the switch, and custom dimensions the entry lacks,
			// give an empty member and are left out of the key. This is why the period is appended
			// separately below.
			if (StringUtils.isNotEmpty(memberNumber)) {

				dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
			}
		}

		// 期间
		if (modelByEB) {
			// EB models combine the year and the period; other models use only the budget period
			// value.
			dataKey.append(SysDimensionEnum.Period.getNumber()).append("_").append(compareDataPojo.getYearNumber()).append("_").append(compareDataPojo.getPreiod()).append("!");
		} else {
			dataKey.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("_").append(compareDataPojo.getPreiod()).append("!");
		}

		if(billNumberFlag) {
			dataKey.append("billnumber").append("_").append(compareDataPojo.getBillNumber());
		}
		return dataKey;
	}

	/**
     * 组装主键获取对应的调整值或占用提交值
     * 只按照组织、币别、科目和金额类型合并，维度金额未去除
     * @param finalDataByPeriodAndOrg 差异数据列表
     * @param valueType 调整值或占用提交值
     * @param map 待组装Map
     */
    private static void getAdjustCheckValueMapByCustomDim(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType, Map<String, BigDecimal> map, boolean customTotalFlag,String formType) {
        //这里拿modelId 是因为部分维度 如产品维度在有些表中没有这个字段
        Long modelId = finalDataByPeriodAndOrg.get(0).getModel();
        // Same model id rule as the grouping method: a missing or zero id throws before anything
        // is put into map.
        if(modelId == null || modelId == 0){
            throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id", "BudgetAdjustCheckUtils_0", "epm-eb-business", new Object[]{}));
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long busModeId = 0L;
        // 需要组合的映射
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = new ArrayList<>(16);
        boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
        if(modelByEB){
            dimensionList = modelCacheHelper.getDimensionList();
        }else {
            busModeId = finalDataByPeriodAndOrg.get(0).getBizmodel();
            dimensionList = modelCacheHelper.getDimensionListByBusModel(busModeId);
        }
        
        
        // 数据类型
        String dataTypeNumber = finalDataByPeriodAndOrg.get(0).getDatatypeNumber();

        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
        	// billNumberFlag is always true here, so keys differ from bill to bill.
        	StringBuilder dataKey = getCompareDataKey(valueType, formType, modelId, dimensionList, modelByEB, dataTypeNumber, compareDataPojo, customTotalFlag, true);
        	
            BigDecimal value = BigDecimal.ZERO;
            if(ADJUST_VALUE.equals(valueType)) {
                value = compareDataPojo.getAdjustdata() != null ? compareDataPojo.getAdjustdata() : BigDecimal.ZERO;
            } else if(SUBMIT_VALUE.equals(valueType)) {
                value = compareDataPojo.getSubmitValue() != null ? compareDataPojo.getSubmitValue() : BigDecimal.ZERO;
            }

            // put replaces any earlier value under the same key, so when two entries of one bill
            // have identical members only the later amount is kept.
            map.put(dataKey.toString(), value);
        }
    }

    /**
     * 获取差异数据对应维度的成员值
     * @param dimension 维度
     * @param compareDataPojo 差异数据数传
     * @return 返回维度的成员值，没有为空""
     */
    private static String getMemberNumberByCompareData(kd.epm.eb.common.cache.impl.Dimension dimension, CompareDataPojo compareDataPojo, Long modelId, String dataTypeNumber, boolean customTotalFlag, String valueType,String formType) {
    	// Fetches the model cache again for each dimension of each entry. Whether a dimension is
    	// preset comes from the cached dimension of the same number, not from the dimension passed
    	// in.
    	IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean modelByEB = cacheHelper.getModelobj().isModelByEB();
        kd.epm.eb.common.cache.impl.Dimension cacheHelperDimension = cacheHelper.getDimension(dimension.getNumber());
        String memberNumber = "";
        if(cacheHelperDimension.isPreset()) {
        	switch (dimension.getNumber()){
                case "Entity":
                    memberNumber = compareDataPojo.getOrgnumber();
                    break;

                case "Account":
                    memberNumber = compareDataPojo.getAccountNumber();
                    break;

                case "Currency":
                    memberNumber = compareDataPojo.getCurrencyNumber();
                    break;

                case "AuditTrail":
                	// Adjustment amounts key on the audit trail member configured for display for
                	// the bill type, and a null formType is treated as the adjustment bill type.
                	// Occupation amounts key on the fixed BudgetOccupation member. Any other
                	// valueType leaves the member empty, so the dimension drops out of the key.
                	if(ADJUST_VALUE.equals(valueType)) {
                		if(formType == null) {
                			formType = EbAdjBillTypeEnum.adjust.getNumber();
                		}
                		String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
                		memberNumber = auditTrail;
                	} else if(SUBMIT_VALUE.equals(valueType)) {
                		memberNumber = "BudgetOccupation";
                	}
                	break;

                  case "DataType":
                    memberNumber = dataTypeNumber;
                    break;

                case "Metric":
                    memberNumber = compareDataPojo.getMetricNumber();
                    break;

                // Scenario and Process get fixed members only for EB models. For other models they
                // stay empty and drop out of the key.
                case "Scenario":
                    if(modelByEB) {
                        memberNumber = "NoScenario";
                    }
                    break;
                case "Process":
                    if(modelByEB) {
                        memberNumber = "IRpt";
                    }
                    break;
                // InternalCompany keys on ICNone whatever the model type.
                case "InternalCompany":
                    memberNumber = "ICNone";
                    break;
                default:
                	memberNumber = "";
                	break;
        	}
        } else {
        	// For custom dimensions with customTotalFlag set, the key uses the dimension number
        	// itself when the entry has that dimension, which merges all its members. Otherwise it
        	// uses the entry's actual member. A dimension absent from the entry's map yields an
        	// empty string.
        	Map<String, String> customDimMemberMap = compareDataPojo.getCustomdimMemberMap();
        	if(customDimMemberMap != null && customDimMemberMap.size() > 0) {
        		if(customTotalFlag) {
        			for (Map.Entry<String, String> entry : customDimMemberMap.entrySet()) {
        				String key = entry.getKey();
        				if(dimension.getNumber().equals(key)) {
        					memberNumber = key;
        				}
        			}
        		} else {
        			for (Map.Entry<String, String> entry : customDimMemberMap.entrySet()) {
        				String key = entry.getKey();
        				String value = entry.getValue();
        				if(dimension.getNumber().equals(key)) {
        					memberNumber = value;
        				}
        			}
        		}
        	}
        }
        return memberNumber;
    }

    /**
     * 打开调整检查表单
     * @param view                  调整检查表单试图
     * @param balances              检查后剩余预算金额集合
     * @param orgNumberSortMap
     */
    public static void openAdjustCheckPage(IFormView view, Collection<IBudgetBalance> balances, Map<String, Integer> orgNumberSortMap) {
        // The result rows reach the bgc_adjustcheck form as one JSON string in the custom
        // parameters under ADJUST_CHECK_BALANCE_KEY. The form is then shown modally from the given
        // view.
        Map<String, Object> params = new HashMap<>(16);
        // 组装支持序列化的数据
        List<AdjustCheckBalancePojo> pojos = getAdjustCheckPojoList(balances, orgNumberSortMap);

        params.put(ADJUST_CHECK_BALANCE_KEY, JSON.toJSONString(pojos));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgc_adjustcheck"); // 动态表单
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("调整检查结果", "BudgetAdjustCheckUtils_1", "epm-eb-business", new Object[]{}));
        parameter.getOpenStyle().setShowType(ShowType.Modal); // 设置弹窗方式
        view.showForm(parameter);
    }

    /**
     * 组装支持序列化的数据
     * @param balances 检查后剩余预算金额集合
     * @return 返回支持序列化的数据集合
     */
    private static List<AdjustCheckBalancePojo> getAdjustCheckPojoList(Collection<IBudgetBalance> balances, Map<String, Integer> orgNumberSortMap) {
        List<AdjustCheckBalancePojo> pojos = new ArrayList<>(16);
        Collection<Dimension> userDefineDims = null;
        // A balance whose adjust-check amount compares equal to zero, at any scale such as 0.00,
        // produces no row.
        for (IBudgetBalance balance : balances) {
        	if(balance.getAdjustCheckAmount().compareTo(BigDecimal.ZERO) == 0) {
        		continue;
        	}
        	boolean ebByModel = balance.getBizModel().isEBByModel();
            IModelCacheHelper modelCache = balance.getBizModel().getModelCache();
            // The custom dimensions are read again for each balance, from that balance's own
            // business model.
            userDefineDims = balance.getBizModel().getUserDefinedDimensions();
            // The custom dimensions are rendered twice: as names through BgControlUtils and as
            // long numbers through getMemberLongNumberString, both with hasBudget true.
            String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);
            String memberLongNumberString = getMemberLongNumberString(balance,true,userDefineDims,modelCache);
            AdjustCheckBalancePojo pojo = new AdjustCheckBalancePojo();
            pojo.setBizNumber(balance.getBizNumber());
            pojo.setEntityName(showMemberName(balance.getOrgUnit(true)));
            String entityNumber = showMemberNumber(balance.getOrgUnit(true));
            pojo.setEntityNumber(entityNumber);
            // A row whose organization is missing from orgNumberSortMap gets no sequence.
            if(orgNumberSortMap.containsKey(entityNumber)){
                pojo.setEntitySeq(orgNumberSortMap.get(entityNumber));
            }
            pojo.setAccountName(showMemberName(balance.getAccount(true)));
            pojo.setAccountNumber(showMemberNumber(balance.getAccount(true)));
            pojo.setCustomDimsName(memberString);
            pojo.setCustomDimsLongNumber(memberLongNumberString);
            pojo.setMetricName(getMetricNameByBalance(balance.getMetric(true), modelCache));
            pojo.setMetricNumber(getMetricNumberByBalance(balance.getMetric(true), modelCache));
            pojo.setControlType(showCtrlSet(balance.getSetting()));
            // EB models show the year and the period joined with no separator, so names Y1 and M03
            // give Y1M03. Other models show the period alone.
            if(ebByModel){
                pojo.setPeriod(showMemberName(balance.getYear(true)) + showMemberName(balance.getPeriod(true)));
                pojo.setPeriodNumber(showMemberNumber(balance.getYear(true)) + showMemberNumber(balance.getPeriod(true)));
            }else{
                pojo.setPeriod(showMemberName(balance.getPeriod(true)));
                pojo.setPeriodNumber(showMemberNumber(balance.getPeriod(true)));
            }

            pojo.setGroupName(showGroupName(balance.getSetting()));
            pojo.setBeyondFlag(showBeyondFlag(balance.getSetting()));
            pojo.setAdjustCheckBudget(balance.getAdjustCheckBudget()); // 调整预算
            pojo.setAdjustCheckOccupation(balance.getAdjustCheckOccupation());//调整占用
            pojo.setExecute(balance.getExecute()); // 执行数
            pojo.setAdjustCheckBalance(balance.getAdjustCheckBalance()); // 调整检查后金额
            pojo.setEbByModel(ebByModel);
            pojos.add(pojo);
        }

        return pojos;
    }

    /**
     * 根据预算检查余额获取指标名称
     * @param metric 检查余额
     * @param modelCache 体系缓存
     * @return 返回指标名称
     */
    private static String getMetricNameByBalance(kd.epm.eb.common.model.Member metric, IModelCacheHelper modelCache) {
        // A null metric gives an empty name. Otherwise the name comes from the cached Metric
        // member with the same number, looked up without a view.
        if(metric == null) {
            return "";
        }
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metric.getNumber());
        return member.getName();
    }
    /**
     * 根据预算检查余额获取指标编码
     * @param metric 检查余额
     * @param modelCache 体系缓存
     * @return 返回指标编码
     */
    private static String getMetricNumberByBalance(kd.epm.eb.common.model.Member metric, IModelCacheHelper modelCache) {
        // Unlike the name lookup, a null cache or a member missing from the cache also gives an
        // empty string.
        if(metric == null || modelCache == null) {
            return "";
        }
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metric.getNumber());
        if(member == null) {
            return "";
        }
        return member.getNumber();
    }

    /**
     * 判断是否存在自定义维度
     *
     * @return boolean
     */
    public static boolean checkCustomDimExist(long modelId, long bizModelId) {
        boolean customDimExist = false;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A bizModelId of 0 checks the dimensions of the whole model; any other id checks that
        // business model's dimensions. The result turns true as soon as one non-preset dimension
        // is found.
        if (bizModelId == 0) {//EB模型
            List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList();
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
                if (!dimension.isPreset()) {
                    customDimExist = true;
                    break;
                }
            }
        } else {//业务模型
            List<kd.epm.eb.common.cache.impl.Dimension> dimensionListByBusModel = modelCacheHelper.getDimensionListByBusModel(bizModelId);
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionListByBusModel) {
                if (!dimension.isPreset()) {
                    customDimExist = true;
                    break;
                }
            }
        }
        return customDimExist;
    }

    /**
     * 展示控制类型，如：预算、控制
     * @param setting 控制设置
     * @return 返回控制类型，如：预算、控制
     */
    public static String showCtrlSet(BgControlSetting setting) {
        // A null setting gives empty text; otherwise the result is the name of the setting's type.
        if (setting == null) {
            return "";
        }

        return setting.getSettingType().getName();
    }

    /**
     * 展示成员名称
     * @param member 成员
     * @return 返回成员名称
     */
    public static String showMemberName(kd.epm.eb.common.model.Member member) {
        if (member == null) {
            return "";
        }

        return member.getName();
    }

    /**
     * 展示成员编码
     * @param member 成员
     * @return 返回成员编码
     */
    public static String showMemberNumber(kd.epm.eb.common.model.Member member) {
        if (member == null) {
            return "";
        }

        return member.getNumber();
    }

    /**
     * 获取成员名称
     * @param modelCacheHelper 模型缓存
     * @param dimNum 维度编码
     * @param viewId 穿透视图ID
     * @param memberNum 成员编码
     * @return 返回成员名称
     */
    public static String getMemberName(IModelCacheHelper modelCacheHelper, String dimNum, Long viewId, String memberNum) {
        // Returns the cached member's name, or an empty string when the cache has no such member
        // in that view.
        String number = "";
        Member member = modelCacheHelper.getMember(dimNum, viewId, memberNum);
        if (member != null) {
            number = member.getName();
        }

        return number;
    }

    /**
     * 展示控制组名称
     * @param setting 控制设置
     * @return 展示控制组名称
     */
    public static String showGroupName(BgControlSetting setting) {
        String message = "";
        if (setting == null) {
            return message;
        }

        // A group is shown only when its name is non-null, formatted as name(number). For example,
        // group Travel with number 3 gives Travel(3).
        if (setting.getGroupName() != null) {
            StringBuilder messageSb = new StringBuilder();
            messageSb.append(setting.getGroupName()).append("(").append(setting.getGroupNo()).append(")");
            message = messageSb.toString();
        }

        return message;
    }

    /**
     * 展示是否超支
     * @param setting 控制设置
     * @return 展示是否超支
     */
    public static String showBeyondFlag(BgControlSetting setting) {
        String message = "";
        if (setting == null) {
            return message;
        }

        // Gives the localized yes or no text for the setting's beyond flag; a null setting gives
        // empty text.
        if (setting.isBeyond()) {
            message = ResManager.loadKDString("是", "BudgetAdjustCheckUtils_2", "epm-eb-business", new Object[]{});
        } else {
            message = ResManager.loadKDString("否", "BudgetAdjustCheckUtils_3", "epm-eb-business", new Object[]{});
        }

        return message;
    }

    /**
     * 通过按钮Key获取对该按钮的描述：调整检查、提交
     * @param itemClickBar 按钮Key
     * @return 返回对该按钮的描述
     */
    public static String getItemClickType(String itemClickBar) {
        String itemClickType = "";
        // Any key other than adjustcheck, including null or unknown keys, gets the submit label.
        if (ADJUST_CHECK_BAR.equals(itemClickBar)) {
            itemClickType = ResManager.loadKDString("调整检查", "BudgetAdjustCheckUtils_4", "epm-eb-business", new Object[]{});
        } else {
            itemClickType = ResManager.loadKDString("提交", "BudgetAdjustCheckUtils_5", "epm-eb-business", new Object[]{});
        }

        return itemClickType;
    }

    /**
     * 根据检查余额获取自定义化维度拼接成员值
     * @param param 检查余额
     * @param hasBudget 是否需要预算
     * @param dimensions 自定义化维度
     * @param modelCache 模型缓存
     * @return 返回自定义化维度拼接成员值
     */
    public static String getMemberLongNumberString(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,IModelCacheHelper modelCache) {
        String memberLongNumberString = "";
        // Returns empty text when there is no balance or no dimension to show.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return memberLongNumberString;
        }

        StringBuilder dataKey = new StringBuilder();
        kd.epm.eb.common.model.Member member = null;
        String memberLongNumber = null;
        
        // Views come from the balance's control business model. A dimension without a view passes
        // a null view id to the cache lookup.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(param.getBizModel().getControlBusModelId());
        for (Dimension dimension : dimensions) {
            // Every dimension contributes dimNumber_longNumber!, with an empty long number when
            // the balance or the cache lacks the member, so positions stay aligned. Example:
            // dimension D1 with long number A.B and dimension D2 with no member give D1_A.B!D2_
            // once the last separator is cut.
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                Member cacheMember = modelCache.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), member.getNumber());
                if(cacheMember != null) {
                	memberLongNumber = cacheMember.getLongNumber();
                } else {
                	memberLongNumber = "";
                }
            } else {
                memberLongNumber = "";
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberLongNumber).append("!");
        }

        if (dataKey.length() > 0) {
            // Cuts the trailing separator. With a non-empty dimension list the builder always has
            // text at this point.
            dataKey.setLength(dataKey.length() - "!".length());
            memberLongNumberString = dataKey.toString();
        }

        return memberLongNumberString;
    }
    
    /**
     * 检查审计跟踪参数关系
     * @param modelId
     * @param formType
     * @return
     */
    public static Boolean checkAuditTrailParamRelation(Long modelId,String formType) {
    	// A missing or zero model id throws; a null formType falls back to the adjustment bill
    	// type, as in the key building.
    	if(modelId == null || modelId == 0){
            throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id", "BudgetAdjustCheckUtils_0", "epm-eb-business", new Object[]{}));
        }
    	if(formType == null) {
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		}
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Compares two configured audit trail members for the model and bill type. The result is
        // true only when the cached display member exists and the plain audit trail number is
        // among the numbers of its leaf members; a display member missing from the cache gives
        // false.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
        
        String auditTrailShow = ControlParamsSettingUtil.getAuditTrailShow(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
        
        Member auditTrailShowMember = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, auditTrailShow);
        
        if(auditTrailShowMember != null) {
        	List<String> auditTrailShowMemberNumLeaf = auditTrailShowMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        	if(auditTrailShowMemberNumLeaf.contains(auditTrail)) {
        		return true;
        	}
        }
        
    	return false;
    }

    /**
     * 批量分录是否同一体系、年、期间、单据内分录与分录值汇总：组织、科目、审计跟踪、币别、数据类型、指标、所有自定义维度及对应值相同分录同一单据累计调整值，单据间补齐相同值
     * @param billNumberCheckDataMap 单据与差异分录关系数据
     */
    public static void getBatchBillSameCheckDataMap(Map<String, List<CompareDataPojo>> billNumberCheckDataMap) {
        // Entries from all bills are pooled in map iteration order.
        List<CompareDataPojo> sameCheckDataList = new ArrayList<>(16);
        for (Map.Entry<String, List<CompareDataPojo>> entry : billNumberCheckDataMap.entrySet()) {
            sameCheckDataList.addAll(entry.getValue());
        }

        //同组织或科目、币别、指标、数据类型。审计跟踪、监管币别、期间调整金额累计
        Map<String, List<CompareDataPojo>> sameKeyCheckDataMap = getSameKeyCompareDataPojoListMap(sameCheckDataList,ADJUST_VALUE,null, false,false);

        //某个组织科目在某月各单据累计金额
        Map<String, BigDecimal> sameAdjustValueMap = new HashMap<>(sameKeyCheckDataMap.size());
        //子集区分每个单据的调整值
        if(sameKeyCheckDataMap != null && sameKeyCheckDataMap.size() > 0) {
            // The grouping above used customTotalFlag and billNumberFlag both false. So it keys on
            // real custom members and leaves out the bill number, and matching entries from
            // different bills fall into one group. The pooled list must be non-empty, because the
            // grouping reads the model from its first entry.
            for (Map.Entry<String, List<CompareDataPojo>> entry : sameKeyCheckDataMap.entrySet()) {
                String key = entry.getKey();
                List<CompareDataPojo> value = entry.getValue();
                BigDecimal totalValue = BigDecimal.ZERO;
                for (CompareDataPojo compareDataPojo : value) {
                    // A null adjustdata counts as zero in the sum.
                    BigDecimal currentValue = compareDataPojo.getAdjustdata() != null ? compareDataPojo.getAdjustdata() : BigDecimal.ZERO;
                    totalValue = totalValue.add(currentValue);
                }
                sameAdjustValueMap.put(key, totalValue);
            }
            
            // Writes each group's total back into every entry of that group, changing the caller's
            // objects in place. Example: bill B1 adjusts a key by 100 and bill B2 by -30, so both
            // entries end with 70; a lone entry keeps its own amount.
            for (Map.Entry<String, List<CompareDataPojo>> entry : sameKeyCheckDataMap.entrySet()) {
                String key = entry.getKey();
                List<CompareDataPojo> value = entry.getValue();
                if (sameAdjustValueMap.containsKey(key)){
                    BigDecimal bigDecimal = sameAdjustValueMap.get(key);
                    for (CompareDataPojo dataPojo:value){
                        //同一组织和或科目、币别、指标、数据类型。审计跟踪、监管币别在各单据中调整金额相同
                        dataPojo.setAdjustdata(bigDecimal);
                    }
                }
            }
        }
    }
}
