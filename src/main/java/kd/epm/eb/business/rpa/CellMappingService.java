/*
 * Works out where the float blocks of an RPA template's areas lie and saves the template's cell
 * mappings grouped by those blocks. getFloatArea pairs each area manager with its area setting and
 * returns, keyed by the area's range string, the absolute ranges of the area's float blocks sorted
 * by row offset. getOrderData walks each area cell by cell, reads each cell's CellMapping from the
 * cache under "row#col", and collects the cells into plain ("g_") and float ("f_") groups.
 * saveMappingCell turns those groups into JSON and passes them to RpaIntegrationCellDao.
 * getWorkbookType and getWorkbook choose how an Excel attachment is read and open it with POI.
 */
package kd.epm.eb.business.rpa;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>定制RPA业务处理逻辑</p>
 */
public class CellMappingService {

	/**
	 * 判断是否浮动区域
	 *
	 * @param row              单元格行
	 * @param col              单元格列
	 * @param allAreaList      所有区域 left - 原区域, right - 浮动区域集合
	 * @return int  返回1  横向浮动区域 返回2  纵向浮动区域  返回3  非浮动区域内  返回4  不在任何区域内
	 */
	public static int isInFloatArea(int row, int col, List<Pair<Integer[], List<Integer[]>>> allAreaList) {
		// Areas are tried in list order and the first hit wins. Within an area the float
		// rectangles are checked before the area itself, so a cell covered by both counts as
		// floating. Each Integer[] is {startRow, startCol, endRow, endCol}, the layout getAreaInt
		// builds.
		for (Pair<Integer[], List<Integer[]>> pair : allAreaList) {
			Integer[] areaInt = pair.getKey();
			List<Integer[]> floatAreaInts = pair.getValue();
			for (Integer[] floatArea : floatAreaInts) {
				if (floatArea[0] <= row && floatArea[1] <= col
						&& floatArea[2] >= row && floatArea[3] >= col) {
					// Only a cell on the float block's first row gives 1. For block {5,2,7,6},
					// cell (5,3) gives 1 and cell (6,3) gives 2.
					if (floatArea[0] == row) {
						// 横向浮动区域
						return 1;
					} else {
						return 2;
					}
				}
			}
			if (areaInt[0] <= row && areaInt[1] <= col && areaInt[2] >= row
					&& areaInt[3] >= col) {
				// 非浮动区域
				return 3;
			}
		}

		// 处理非常规区域数据
		return 4;
	}

	/**
	 * Area manager i is paired with area setting i, so both lists must share one order, and the
	 * settings list must be at least as long. Areas with a blank range get no entry, and areas
	 * without float info map to an empty list.
	 */
	public static Map<String, List<String>> getFloatArea(IEbSpreadManager spreadManager, ITemplateModel templateModel) {
		Map<String, List<String>> areaMap = new LinkedHashMap<>(16);
		List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
		if(CollectionUtils.isEmpty(areaSettings)){
			return areaMap;
		}
		List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();
		for(int i=0; i<areaManagers.size(); i++) {
			MultiAreaManager areaManager = areaManagers.get(i);
			IMultiAreaSetting areaSetting = areaSettings.get(i);
			String areaRange = areaManager.getAreaRange().toString();
			if(StringUtils.isBlank(areaRange)){
				continue;
			}
			Map<Integer, String> floatMap = new HashMap<>(16);
			List<Integer> floatIndexList = new ArrayList<>(16);

			String[] areaArr = areaRange.split(":");
			Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
			// A single-cell range such as "C4" has no colon, so that cell is both start and end.
			Point endPoint = (areaArr.length == 1)?ExcelUtils.pos2Point(areaArr[0]): ExcelUtils.pos2Point(areaArr[1]);
			// 区域对应的取数开始点
			String[] dataStartPoint = areaManager.getStartpoint().split(":");
			// 取数开始行
			int dataStartRow = Integer.parseInt(dataStartPoint[1])+startPoint.y;
			// 取数开始列
			int dataStartCol = Integer.parseInt(dataStartPoint[0])+startPoint.x;
			// 列维度删除大小
			int delRowSize = areaManager.getColpartitionDims().size();
			// 行纬度删除大小
			int delColSize = areaManager.getRowpartitionDims().size();
			// 有浮动区域信息
			if(CollectionUtils.isNotEmpty(areaSetting.getFloatInfos())){
				// Each float block becomes one range. It starts at the data start row shifted by
				// the row offset less the number of column partition dims (offset 0 keeps the data
				// start row), and covers rowEnd minus row-offset further rows. Its columns run
				// from the shifted column to the area's last column. With data start row 4, row
				// offset 3, row end 5 and one column dim, the rows are 4+(3-1)=6 to 6+(5-3)=8.
				for(MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos()){
					int floatRowOffset = floatInfo.getRow_offset();
					int floatRowEnd = floatInfo.getRowEnd_offset();
					int floatColOffset = floatInfo.getCol_offset();
					// 真实行偏移起始
					int realRowStart = dataStartRow + (floatRowOffset>0?(floatRowOffset-delRowSize):0);
					// 真实行偏移结束
					int realRowEnd = realRowStart + (floatRowEnd - floatRowOffset);
					// 列开始
					int realColStart = dataStartCol + (floatColOffset>0?(floatColOffset-delColSize):0);
					// 列结束
					int realColEnd = endPoint.x;
					String floatStartPos = ExcelUtils.xy2Pos(realColStart,realRowStart);
					String floatEndPos = ExcelUtils.xy2Pos(realColEnd,realRowEnd);
					// 存放浮动区域信息 浮动区域 原始行索引
					floatMap.put(floatRowOffset, floatStartPos+":"+floatEndPos);
					// floatMap is keyed by row offset, so sorting the offsets puts the ranges in
					// ascending row-offset order.
					floatIndexList.add(floatRowOffset);
				}
			}
			List<String> floatRangeList = Collections.emptyList();
			if(floatIndexList.size() > 0){
				// 对结果排序  排序的是浮动区域 并不是浮动区域对应的原始区域
				floatRangeList = sortAreaRangeList(floatIndexList,floatMap);
			}
			areaMap.put(areaRange, floatRangeList);
		}
		return areaMap;
	}

	/**
	 * 浮动区域进行排序
	 *
	 * @param areaRangeList 区域系数
	 * @param floatMap 区域集合
	 *
	 * @return java.util.List<java.lang.String>
	 */
	private static List<String> sortAreaRangeList(List<Integer> areaRangeList, Map<Integer, String> floatMap) {
		// Sorts the caller's list in place, then looks up each offset's range. Offsets [7,3] with
		// 3->"B6:H8" and 7->"B10:H11" give ["B6:H8","B10:H11"].
		Collections.sort(areaRangeList);
		List<String> newList = new LinkedList<>();
		for(Integer integer: areaRangeList){
			newList.add(floatMap.get(integer));
		}
		return newList;
	}

	/**
	 *
	 * 保存映射维度信息
	 *
	 * @param dataCacheMap 数据集合
	 * @param sheetId sheetId
	 * @param rpaIntegrationId rpaIntegrationId
	 * @param spreadManager spreadManager
	 * @param areaMap areaMap
	 * @param enumFieldConfig enumFieldConfig
	 *
	 */
	public static void saveMappingCell(JSONObject dataCacheMap, Long sheetId, Long rpaIntegrationId, IEbSpreadManager spreadManager,
									   Map<String, List<String>> areaMap, String enumFieldConfig) {
		boolean hasMapping = false;
		// The result is empty only when there are no area managers or the cache is empty. Even
		// then the JSON is saved, with hasMapping false.
		Map<String, Object> mappingData = getOrderData(dataCacheMap, spreadManager, areaMap);
		if(MapUtils.isNotEmpty(mappingData)) { hasMapping = true; }

		RpaIntegrationCellDao.getInstance().save(rpaIntegrationId, sheetId, JSONObject.toJSONString(mappingData), hasMapping, enumFieldConfig);
	}

	/**
	 * 重新排序
	 *
	 * @param dataCacheMap dataCacheMap
	 * @param spreadManager spreadManager
	 * @param areaMap areaMap
	 *
	 * @return java.util.Map<java.lang.String, java.lang.Object>
	 */
	private static Map<String, Object> getOrderData(JSONObject dataCacheMap, IEbSpreadManager spreadManager, Map<String, List<String>> areaMap) {
		List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();
		if(CollectionUtils.isEmpty(areaManagers)){ return Collections.emptyMap(); }
		if(MapUtils.isEmpty(dataCacheMap)){ return Collections.emptyMap(); }

		// 数据重新排序 区域索引
		int areaIndex = 0;
		// 浮动开始的行索引
		int totalFloatArea = 0;
		Map<String, List<CellMapping>> dataMap = new LinkedHashMap<>(16);
		Map<String, JSONObject> floatIndexMap = new LinkedHashMap<>(16);
		// 先跑区域
		for(MultiAreaManager areaManager : areaManagers){
			String areaRange = areaManager.getAreaRange().toString();
			// areaMap needs an entry for every manager's range. A missing range gives null here,
			// and getAreaInt then fails.
			List<String> floatArea = areaMap.get(areaRange);
			List<Integer[]> floatAreaInt = getAreaInt(floatArea);
			
			String[] areaArr = areaRange.split(":");
			Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
			Point endPoint = (areaArr.length == 1)?ExcelUtils.pos2Point(areaArr[0]) : ExcelUtils.pos2Point(areaArr[1]);
			boolean inFloatFlag = false;
			// Cells are visited row by row, left to right. Cells with no cached mapping are
			// skipped and leave the grouping state unchanged.
			for(int row=startPoint.y; row<=endPoint.y; row++){
				for(int col=startPoint.x; col<=endPoint.x; col++){
					String ebCell = row+"#"+col;
					CellMapping cellMapping = dataCacheMap.getObject(ebCell, CellMapping.class);
					if(cellMapping == null){ continue; }
					Pair<Boolean, Integer> floatResult = inFloatArea(row, col, floatAreaInt);
					Boolean inFloat = floatResult.getLeft();
					// 判断是否切换状态
					if((inFloatFlag ^ inFloat)){
						areaIndex++;
					}
					inFloatFlag = inFloat;
					// dataKey 普通的组装key
					// g_areaIndex g表示普通的区域  后面表示区域的索引
					// f_areaIndex_floatIndex f表示浮动区域 后面表示区域的索引, 浮动区域的索引
					String dataKey;
					if(!inFloat){
						dataKey = "g_"+areaIndex;
					} else {
						Integer floatIndex = floatResult.getRight();
						dataKey = "f_"+areaIndex+"_"+floatIndex;
						// index is the block's position among all areas' float ranges so far. If
						// the first area has two float ranges, float 0 of the next area gets index
						// 2.
						if(!floatIndexMap.containsKey(dataKey)){
							JSONObject floatInfo = new JSONObject();
							floatInfo.fluentPut("index", totalFloatArea + floatIndex)
									.fluentPut("area", floatArea.get(floatIndex));
							floatIndexMap.put(dataKey, floatInfo);
						}
					}
					setOrderValue(dataMap, dataKey, cellMapping);
				}
			}
			totalFloatArea += floatArea.size();
		}
		List<CellAreaMapping> caList = new ArrayList<>(dataMap.size());
		dataMap.forEach((k, v) -> caList.add(new CellAreaMapping(k, v)));
		// Both keys are always present, so a non-empty cache in which no cell falls inside any
		// area still gives a non-empty map with an empty data list.
		Map<String, Object> mappingData = new HashMap<>(2);
		mappingData.put("data", caList);
		mappingData.put("floatIndexMap", floatIndexMap);
		return mappingData;
	}

	/**
	 * 数据排序处理
	 *
	 * @param dataMap 数据映射集合
	 * @param dataKey 数据key
	 * @param cellMapping cellMapping
	 */
	private static void setOrderValue(Map<String, List<CellMapping>> dataMap, String dataKey, CellMapping cellMapping) {
		List<CellMapping> dataList = dataMap.computeIfAbsent(dataKey, k -> new ArrayList<>(256) );
		dataList.add(cellMapping);
	}

	/**
	 * 判断是否在浮动区域，返回是否在浮动区域，以及浮动区域的索引
	 *
	 * @param row  单元格行
	 * @param col  单元格列
	 * @param floatAreaInt 浮动区域
	 * @return org.apache.commons.lang3.tuple.Pair<java.lang.Boolean, java.lang.Integer>
	 */
	private static Pair<Boolean, Integer> inFloatArea(int row, int col, List<Integer[]> floatAreaInt) {
		// Returns the first rectangle in list order that holds the cell, together with its
		// position in that list. Null entries are skipped. getOrderData checks the flag first, so
		// it never reads the 0 in the miss result.
		for(int i=0; i<floatAreaInt.size(); i++){
			Integer[] area = floatAreaInt.get(i);
			if(area != null && area[0] <= row && area[2] >= row && area[1] <= col && area[3] >= col){
				return Pair.of(true, i);
			}
		}
		return Pair.of(false, 0);
	}

	/**
	 * Uses pos2Point's y as the row and x as the column. List order is kept, so each index matches
	 * the range list. The list must not be null.
	 */
	public static List<Integer[]> getAreaInt(List<String> areas){
		return areas.stream().map( area -> {
			String[] areaArr = area.split(":");
			Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
			Point endPoint = (areaArr.length == 1)?ExcelUtils.pos2Point(areaArr[0]): ExcelUtils.pos2Point(areaArr[1]);
			return new Integer[]{startPoint.y, startPoint.x, endPoint.y, endPoint.x};
		}).collect(Collectors.toList());
	}

	/**
	 * 获取附件类型
	 *
	 * @param url url
	 *
	 * @return kd.epm.eb.business.rpa.RpaConstants.FileType
	 */
	public static RpaConstants.FileType getWorkbookType(String url) {
		// The suffix starts at the last dot and is compared ignoring case. "report.XLSX" gives
		// XLSX, while "a.xlsx.bak" gives ".bak" and the exception. A url with no dot makes
		// substring(-1) throw before any check.
		String fileType = url.substring(url.lastIndexOf("."));
		if(".xls".equalsIgnoreCase(fileType)){
			return RpaConstants.FileType.XLS;
		} else if(".xlsx".equalsIgnoreCase(fileType)){
			return RpaConstants.FileType.XLSX;
		} else {
			throw new KDBizException(ResManager.loadKDString("附件读取错误", "CellMappingService_1", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * 获取excel对象
	 *
	 * @param url url
	 * @param type type
	 *
	 * @return org.apache.poi.ss.usermodel.Workbook
	 */
	public static Workbook getWorkbook(String url, RpaConstants.FileType type) {
		// The attachment file service supplies the stream for this url. POI reads .xls with HSSF
		// and .xlsx with XSSF.
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		InputStream ins = fileService.getInputStream(url);
		Workbook workbook = null;
		try {
			if(type == RpaConstants.FileType.XLS){
				workbook = new HSSFWorkbook(ins);
			} else if(type == RpaConstants.FileType.XLSX) {
				workbook = new XSSFWorkbook(ins);
			}
		} catch (IOException e){
			throw new KDBizException(ResManager.loadKDString("附件读取错误", "CellMappingService_1", "epm-eb-business", new Object[0]));
		}
		// A null or unknown type leaves workbook null. That case throws the same localized error
		// as a read failure.
		if(workbook == null){
			throw new KDBizException(ResManager.loadKDString("附件读取错误", "CellMappingService_1", "epm-eb-business", new Object[0]));
		}
		return workbook;
	}

}
