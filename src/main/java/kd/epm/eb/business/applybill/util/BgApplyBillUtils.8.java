package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.subtotal.SubTotalConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DateColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class BgApplyBillUtils {
	private static Object setDefaultData(Object val, BaseColumn column) {
	    if (val == null) {
	      FieldTypeEnum fieldtype = column.getFieldtype();
	      if (fieldtype != null) {
	        switch (fieldtype) {
	        case IntField:
	          val = Integer.valueOf(0);
	          break;
	        case NumberField:
	          val = BigDecimal.ZERO.setScale(2);
	          break;
	        case TextField:
	        case LongText:
	          val = "";
	          break;
	        case BaseDataField:
	          val = Long.valueOf(0L);
	          break;
	        case Boolean:
	          val = Boolean.FALSE;
	          break;
	        default:
	          break;
	        }
	      }
	    }
	    return val;
	  }
	  /**
	   * 获取小计行
	   *
	   * @param maincfg 样表配置
	   * @param nentrys 数据
	   * @param groupKeys 小计行维度
	   * @param isalldata 是否明细也需要填充
	   * @Return 返回小计数据
	   */
	  public static DynamicObjectCollection getSubtotalEntrys(EntryTemplateConfig maincfg, IModelCacheHelper modelCacheHelper,
	  		DynamicObjectCollection nentrys, List<String> groupKeys,boolean isalldata) {
	    // Maps entry column keys to dimension numbers; columns missing here are skipped during
	    // matching.
	    Map<String, String> columnMapDimNum = maincfg.selectColumnMapDimNum();
	    Set<String> sumkeys= maincfg.getSummaryDisplayKeys();
	    DynamicObjectCollection subtotalEntrys = new DynamicObjectCollection(nentrys.getDynamicObjectType(), nentrys.getParent());
	    DynamicObjectCollection notmatchEntrys=new DynamicObjectCollection(nentrys.getDynamicObjectType(), nentrys.getParent());

	    List<String> dimKeysList = maincfg.getDimKeysList();
	    Map<String, BaseColumn> columnMap=maincfg.selectColumnMap();
	    ApplyTemplateSubTotal applyTemplateSubTotal = maincfg.getApplyTemplateSubTotal();
	    // With subtotals off or no configs, no subtotal rows are built; with isalldata the detail
	    // rows are returned unchanged.
	    if (!applyTemplateSubTotal.isShowSubTotal() || applyTemplateSubTotal.getSubTotalConfigs().isEmpty()) {
	      if(isalldata){
	        subtotalEntrys.addAll(nentrys);
	      }
	      return subtotalEntrys;
	    }
		  Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(maincfg.getDatasetId());
	    List<SubTotalConfig> subTotalConfigs=applyTemplateSubTotal.getSubTotalConfigs();
	    // subtotalMap holds, per dimension, the ids of every member returned by getAllMembers for
	    // each configured member, and is used to filter rows. sourceSubtotalMap keeps only the
	    // configured ids, which become the subtotal anchors.
	    Map<String, Set<Long>> subtotalMap =new HashMap<>(16);
	    Map<String, Set<Long>> sourceSubtotalMap =new HashMap<>(16);
	    for(SubTotalConfig subTotalConfig:subTotalConfigs){
	      Set<Long> memberIds=subTotalConfig.getMemberIds();
	      String dimNumber=subTotalConfig.getDimNumber();
	      sourceSubtotalMap.put(dimNumber,memberIds);
	      memberIds.forEach(s1->{

			  // Configured ids that no longer resolve in the dataset's view add nothing to the
			  // filter set.
			  Member member2 = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),s1);
			  if(member2!=null){
	          List<Member> allMembers = member2.getAllMembers();
	          Set<Long> ids = allMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
	          if(ids!=null){
	            Set<Long> idArray = subtotalMap.computeIfAbsent(dimNumber, x -> new HashSet<>(16));
	            idArray.addAll(ids);
	          }
	        }
	      });
	    }
	    // Only dimensions with at least one resolvable configured member count as subtotal
	    // dimensions.
	    Set<String> dimNumbers= subtotalMap.keySet();
	    List<String> matchFields=new ArrayList<>(16);
	    // Splits template dimension columns: those on subtotal dimensions are matched against
	    // members, and all others are appended to the caller's groupKeys list. The caller's list
	    // therefore grows as a side effect.
	    for(String s:dimKeysList){
	      String dimNumber = columnMapDimNum.get(s);
	      if(!dimNumbers.contains(dimNumber)){
	        groupKeys.add(s);
	        continue;
	      }
	      matchFields.add(s);
	    }
	    List<DynamicObject> entrys =new ArrayList<>(16);
	    // A row qualifies only if every subtotal column holds a member inside the expanded set. An
	    // empty value excludes the row. Rows that fail go to the unmatched list only when
	    // isalldata is set.
	    for(DynamicObject nentry:nentrys){
	      boolean ismatch=true;
	      for(String s:matchFields){
	        String dimNumber = columnMapDimNum.get(s);
	        if(dimNumber==null) continue;
	        Set<Long> memberIds = subtotalMap.get(dimNumber);
	        DynamicObject data = nentry.getDynamicObject(s);
	        if(data==null||!memberIds.contains(data.getLong("id"))){
	          ismatch=false;
	          break;
	        }
	      }
	      if(ismatch){
	        entrys.add(nentry);
	      }else if(isalldata){
	        notmatchEntrys.add(nentry);
	      }
	    }
	    // First-level grouping is by the member numbers of the non-subtotal dimensions, so each
	    // subtotal stays inside one combination of those values.
	    Map<String,List<DynamicObject>> groupdatas=entrys.stream().collect(Collectors.groupingBy(s->{
	      return getSubTotalGroupStr(groupKeys,s);
	    }));
	    // No qualifying rows: with isalldata only the unmatched details come back.
	    if(groupdatas.isEmpty()&&isalldata){
	      subtotalEntrys.addAll(notmatchEntrys);
	      return subtotalEntrys;
	    }


	    String subtotalstatuskey = maincfg.getSubtotalKey();
	    for(Map.Entry<String,List<DynamicObject>> group:groupdatas.entrySet()){
	      String key=group.getKey();
	      List<DynamicObject> value=group.getValue();
	      Map<String, List<DynamicObject>> groupvalueMap = new HashMap<>(16);
	      Map<String,String> memberIdMapName=new HashMap<>(16);
	      // Second-level grouping key per row: for each subtotal column, the first parent from
	      // getParents that is a configured member. The key is 0 when no such parent exists.
	      // Example: "org:1001!account:2002".
	      for(DynamicObject v:value){
	        String str="";
	        List<String> arrs=new ArrayList<>(16);
	        for(String matchfield: matchFields){
	          long mv = v.getLong(matchfield + ".id");
	          String dimNumber = columnMapDimNum.get(matchfield);
	          Member member = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),mv);
	          // Stays 0 when no configured parent is found, so such rows share one bucket per
	          // column.
	          Long mvv=0L;
	          if(member!=null){
	            List<Member> parentOrgList = modelCacheHelper.getParents(dimViewMap.get(dimNumber), member, false);
	            Set<Long> memberIds=sourceSubtotalMap.get(dimNumber);
	            for(Member member1:parentOrgList){
	              if(memberIds.contains(member1.getId())){
	                mvv= member1.getId();
	                // Remembers the display name of the chosen anchor, keyed by id as text.
	                memberIdMapName.put(mvv.toString(), member1.getName());
	                break;
	              }
	            }
	            // Columns whose current member cannot be resolved contribute no segment, so those
	            // rows group under a shorter key.
	            arrs.add(matchfield+':'+mvv);
	          }
	        }
	        str=String.join("!",arrs);
	        List<DynamicObject> gdatas = groupvalueMap.computeIfAbsent(str, x -> new ArrayList<>(16));
	        gdatas.add(v);
	      }
	      for(Map.Entry<String,List<DynamicObject>> s:groupvalueMap.entrySet()){
	        // With isalldata each bucket's detail rows are written just before their subtotal row,
	        // so subtotals follow their details.
	        if (isalldata) {
	          List<DynamicObject> detailDatas = s.getValue();
	          subtotalEntrys.addAll(detailDatas);
	        }
	        DynamicObject addrow = subtotalEntrys.addNew();
	        // Non-subtotal dimension values are copied from the first row of the outer group; all
	        // rows in that group share them by construction.
	        for(String groupKey:groupKeys){
	          addrow.set(groupKey, value.get(0).get(groupKey));
	        }
	        String[] ss = s.getKey().split("!");
	        for(String matchfield: matchFields){
	          Optional<String> matchV = Arrays.stream(ss).filter(x -> x.contains(matchfield)).findFirst();
	          if (matchV.isPresent()) {
	            // The segment has the form "field:id", so index 1 is the anchor member id.
	            String membeId = matchV.get().split(":")[1];
	            String  memberName = memberIdMapName.get(membeId);
	            BaseColumn baseColumn = columnMap.get(matchfield);
	            // The subtotal row shows the anchor member itself, loaded as base data of the
	            // column's entity.
	            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(membeId),baseColumn.getBaseEntityId());
	            addrow.set(matchfield, data);
	          }
	        }

	        // Sums each summary column over the bucket. Date columns are skipped, and empty values
	        // count as zero. Example: 10.50 + null + 4 gives 14.50.
	        if(!sumkeys.isEmpty()){
	          Map<String, BigDecimal> map=new HashMap<>(16);
	          for(DynamicObject v:s.getValue()) {
	            for(String sumkey:sumkeys){
	              BaseColumn column = columnMap.get(sumkey);
	              if (column instanceof DateColumn) {
	                continue;
	              }
	              BigDecimal vv = map.computeIfAbsent(sumkey,x-> BigDecimal.ZERO);
	              BigDecimal data = ConvertUtils.toDecimal(v.get(sumkey));
	              if (data==null){
	                data = BigDecimal.ZERO;
	              }
	              vv=vv.add(data);
	              map.put(sumkey,vv);
	            }
	          }
	          for (Map.Entry<String, BigDecimal> ssm:map.entrySet()) {
	            String key1 = ssm.getKey();
	            BigDecimal value1 = ssm.getValue();
	            addrow.set(key1,value1);
	          }
	        }
	        // Marks the row as a subtotal so later processing can tell it apart from detail rows.
	        addrow.set(subtotalstatuskey, true);
	        // Subtotal rows are new rows and need their own globally unique id.
	        long rowId = GlobalIdUtil.genGlobalLongId();
	        addrow.set("id", rowId);
	      }
	    }
	    // Rows outside the subtotal filter always come last.
	    subtotalEntrys.addAll(notmatchEntrys);

	    return subtotalEntrys;
	  }

	  /**
	   * Same matching and grouping as getSubtotalEntrys, but on plain maps keyed by dimension
	   * number, comparing member numbers instead of ids. It returns only the subtotal dimension
	   * combinations, with no amounts and no detail rows.
	   */
	  public static List<Map<String,String>> getSubtotalRowDims(EntryTemplateConfig maincfg, IModelCacheHelper modelCacheHelper,
			  List<Map<String,String>> sourceDatas) {
		  Map<String, String> columnMapDimNum = maincfg.selectColumnMapDimNum();
		  List<Map<String,String>> subtotalEntrys = new ArrayList<>(16);

		  List<String> dimKeysList = maincfg.getDimKeysList();
		  ApplyTemplateSubTotal applyTemplateSubTotal = maincfg.getApplyTemplateSubTotal();
		  if (!applyTemplateSubTotal.isShowSubTotal() || applyTemplateSubTotal.getSubTotalConfigs().isEmpty()) {
			  return subtotalEntrys;
		  }
		  Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(maincfg.getDatasetId());
		  List<SubTotalConfig> subTotalConfigs=applyTemplateSubTotal.getSubTotalConfigs();
		  Map<String, Set<String>> subtotalMap =new HashMap<>(16);
		  Map<String, Set<String>> sourceSubtotalMap =new HashMap<>(16);
		  for(SubTotalConfig subTotalConfig:subTotalConfigs){
			  Set<Long> memberIds=subTotalConfig.getMemberIds();
			  String dimNumber=subTotalConfig.getDimNumber();
			  Set<String> numbers= new HashSet<>(16);
			  // The anchor set is filled inside the loop below; only configured members that
			  // resolve are put into it.
			  sourceSubtotalMap.put(dimNumber,numbers);
			  memberIds.forEach(s1->{

				  Member member2 = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),s1);
				  if(member2!=null){
					  numbers.add(member2.getNumber());
					  List<Member> allMembers = member2.getAllMembers();
					  Set<String> memberNumbers1 = allMembers.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
					  if(memberNumbers1!=null){
						  Set<String> idArray = subtotalMap.computeIfAbsent(dimNumber, x -> new HashSet<>(16));
						  idArray.addAll(memberNumbers1);
					  }
				  }
			  });
		  }
		  Set<String> dimNumbers= subtotalMap.keySet();
		  List<String> matchFields=new ArrayList<>(16);
		  // Unlike getSubtotalEntrys, this holds dimension numbers rather than column keys,
		  // because the source maps are keyed by dimension number.
		  List<String> groupDims =new ArrayList<>(16);
		  for(String s:dimKeysList){
			  String dimNumber = columnMapDimNum.get(s);
			  if(!dimNumbers.contains(dimNumber)){
				  groupDims.add(dimNumber);
				  continue;
			  }
			  matchFields.add(s);
		  }
		  List<Map<String,String>> entrys =new ArrayList<>(16);
		  for(Map<String,String> nentry:sourceDatas){
			  boolean ismatch=true;
			  for(String s:matchFields){
				  String dimNumber = columnMapDimNum.get(s);
				  if(dimNumber==null) continue;
				  Set<String> memberNumbers = subtotalMap.get(dimNumber);
				  String data = nentry.get(dimNumber);
				  if(data==null||!memberNumbers.contains(data)){
					  ismatch=false;
					  break;
				  }
			  }
			  if(ismatch){
				  entrys.add(nentry);
			  }
		  }
		  Map<String,List<Map<String,String>>> groupdatas=entrys.stream().collect(Collectors.groupingBy(s->{
			  return getSubTotalGroupStr(groupDims,s);
		  }));
		  if(groupdatas.isEmpty()){
			  return subtotalEntrys;
		  }


		  for(Map.Entry<String,List<Map<String,String>>> group:groupdatas.entrySet()){
			  List<Map<String,String>> value=group.getValue();
			  Map<String, List<Map<String,String>>> groupvalueMap = new HashMap<>(16);
			  for(Map<String,String> v:value){
				  String str="";
				  List<String> arrs=new ArrayList<>(16);
				  for(String matchfield: matchFields){
					  String dimNumber = columnMapDimNum.get(matchfield);
					  String mv = v.get(dimNumber);
					  Member member = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),mv);
					  // Empty string when no configured parent exists, giving keys such as "org:".
					  String mvv="";
					  if(member!=null){
						  List<Member> parentOrgList = modelCacheHelper.getParents(dimViewMap.get(dimNumber), member, false);
						  Set<String> memberNumbers=sourceSubtotalMap.get(dimNumber);
						  for(Member member1:parentOrgList){
							  if(memberNumbers.contains(member1.getNumber())){
								  mvv= member1.getNumber();
								  break;
							  }
						  }
						  arrs.add(matchfield+':'+mvv);
					  }
				  }
				  str=String.join("!",arrs);
				  List<Map<String,String>> gdatas = groupvalueMap.computeIfAbsent(str, x -> new ArrayList<>(16));
				  gdatas.add(v);
			  }
			  for(Map.Entry<String,List<Map<String,String>>> s:groupvalueMap.entrySet()){
				  Map<String,String> addrow =new HashMap<>(16);
				  for(String groupKey:groupDims){
					  addrow.put(groupKey, value.get(0).get(groupKey));
				  }
				  String[] ss = s.getKey().split("!");
				  for(String matchfield: matchFields){
					  Optional<String> matchV = Arrays.stream(ss).filter(x -> x.contains(matchfield)).findFirst();
					  if (matchV.isPresent()) {
						  String membeNumber = matchV.get().split(":")[1];
						  String dimNumber = columnMapDimNum.get(matchfield);
						  addrow.put(dimNumber,membeNumber);
					  }
				  }
				  subtotalEntrys.add(addrow);
			  }

		  }
		  return subtotalEntrys;
	  }

	  /**
	   * Builds the first-level group key from each group column's member number, each followed by
	   * '_'. Rows with equal keys are subtotalled together.
	   */
	  public static String getSubTotalGroupStr(List<String> groupKeys, DynamicObject s){
		  StringBuilder groubstr=new StringBuilder();
		  for(String groupKey:groupKeys){
			  groubstr.append(s.getString(groupKey+".number")).append('_');
		  }
		  if(StringUtils.isNotEmpty(groubstr)){
			  groubstr.substring(0,groubstr.length()-1);
		  }
		  return groubstr.toString();
	  }

	/**
	 * Map variant of the group key, reading values directly by dimension number.
	 */
	public static String getSubTotalGroupStr(List<String> groupDims, Map<String, String> s){
		StringBuilder groubstr=new StringBuilder();
		for(String group:groupDims){
			groubstr.append(s.get(group)).append('_');
		}
		if(StringUtils.isNotEmpty(groubstr)){
			groubstr.substring(0,groubstr.length()-1);
		}
		return groubstr.toString();
	}

	/**
	 * 生成需清空的非汇总指标列的多维数据（值为空）
	 */
	@SuppressWarnings("unchecked")
	public static List<OlapDataEntry> getDeleteSubtotalOlapByTemplateData(EntryTemplateConfig templateConfig,
			List<SimpleDynamicObject> billData, IModelCacheHelper modelCacheHelper, List<String> enableEditCols) {
		List<OlapDataEntry> result = new ArrayList<>(16);
		BgApplyBillUtils instance = getInstance();
		Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);
		// Only metric columns that are not aggregated by subtotals need clearing; if there are
		// none, nothing is produced.
		Set<String> notaggkeys = ApplyTemplateUtils.notAggMetricColumn(templateConfig.getEntryColumns(), templateConfig.getModelId());
		if(notaggkeys.isEmpty()){
			return result;
		}
		List<BaseColumn> measureColumns = new ArrayList<>(16);
		List<String> pullFromModelCols = new ArrayList<>(16);
		for(BaseColumn entryColumn:templateConfig.getEntryColumns()){
			if(!notaggkeys.contains(entryColumn.getKey())){
				continue;
			}
			// Calculated columns are always included. Measure and dimension-data columns are
			// included too, but those pulled from the model are remembered so they are never
			// cleared.
			if(ColumnEnum.Cal == entryColumn.getType()){
				measureColumns.add(entryColumn);
				continue;
			}
			if(ColumnEnum.Measure != entryColumn.getType() && ColumnEnum.DimensionData != entryColumn.getType()){
				continue;
			}
			measureColumns.add(entryColumn);
			if(entryColumn.getIspullfrommodel()){
				pullFromModelCols.add(entryColumn.getKey());
			}
		}
		Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(measureColumns,
				templateConfig.getDatasetId(), modelCacheHelper, true);
		Map<String, String> hideDimMembers = instance.getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
		List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
		if(billData != null){
			for(int i = 0; i < billData.size(); i++){
				Map<String, String> dimMember = new HashMap<>(16);
				SimpleDynamicObject rowEntry = billData.get(i);
				// Takes each dimension column's member number from the row. Values that are not
				// maps contribute no entry for that dimension.
				refDimKeyMap.forEach((key, value) -> {
					Object dimDyn = rowEntry.getValue(key);
					if(dimDyn instanceof Map){
						Map<String, Object> dimmap = (Map<String, Object>) dimDyn;
						if(dimmap != null){
							dimMember.put(value, (String) dimmap.get("number"));
						}
					}
				});
				deleteDimGroups.add(dimMember);
			}
		}
		if(deleteDimGroups.size() == 0){
			return result;
		}
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
		// The default members are worked out once, from the first column's members and the first
		// row, and then applied to every entry.
		Map<String, String> afterAddDimMembers = instance.getDefaultAddDimMembers(dimensionList, hideDimMembers,
				colDimMembers.values().iterator().next(), deleteDimGroups.get(0));
		for(Map<String, String> deleteDimGroup:deleteDimGroups){
			colDimMembers.forEach((key, value) -> {
				// Only editable columns not pulled from the model get a clearing entry, one per
				// bill row and column.
				if(enableEditCols.contains(key) && !pullFromModelCols.contains(key)){
					OlapDataEntry olapDataEntry = new OlapDataEntry();
					// Merge order sets precedence: hidden members, then row dimensions, then
					// column members, then the defaults. A later map overrides an earlier one.
					Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
					dimGroup.putAll(deleteDimGroup);
					dimGroup.putAll(value);
					dimGroup.putAll(afterAddDimMembers);
					olapDataEntry.setDimMemMap(dimGroup);
					// A null value marks the cell to be cleared.
					olapDataEntry.setValue(null);
					result.add(olapDataEntry);
				}
			});
		}
		return result;
	}


}
