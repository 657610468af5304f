/*
 * Loads and saves canvas sandboxes, the rows of eb_analysiscanvas_box, as AnalysisCanvasBox models
 * through one shared instance. Reads map the id, canvasid, name, status, type and bseq columns
 * through transToModel. Writes map back either by updating or creating a row
 * (packageDynamicObject) or by always creating a row with a preset id (copyPackageDynamicObject).
 * updateActivatedBox sets every box of a canvas to unactivated before activating one, and
 * loadActivated falls back to activating the base box. Each write runs in a required transaction;
 * on any Throwable it marks rollback, logs, and rethrows as KDBizException.
 */
package kd.epm.eb.business.analysiscanvas;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维分析画布沙盘表
 */
public class AnalysisCanvasBoxService {

	private static final Log log = LogFactory.getLog(AnalysisCanvasBoxService.class);

	private static final String ENTITY_NAME = "eb_analysiscanvas_box";
	
	/**
	 * Holder-class idiom: the JVM creates the instance when getInstance first touches InnerClass,
	 * and class initialization makes that thread-safe.
	 */
	private static class InnerClass {
		private static final AnalysisCanvasBoxService instance = new AnalysisCanvasBoxService();
	}
	
	public static AnalysisCanvasBoxService getInstance() {
		return InnerClass.instance;
	}

	private AnalysisCanvasBoxService(){ }

	
	/**
	 * 根据沙盘ID从缓存获取沙盘名称
	 * @param id 沙盘Id
	 */
	public String loadCacheName(Long id) {
		// Reads through the business-data cache. An id with no row yields an empty string, not an
		// exception.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, "name",
				new QFilter[]{new QFilter("id","=",id)});
		return (dynamicObject == null) ? "" : dynamicObject.getString("name");
	}
	
	public AnalysisCanvasBox load(Long id) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
				new QFilter[]{new QFilter("id","=",id)});
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("当前沙盘不存在。请关闭画布，重新打开。", "AnalysisCanvasService_1", "epm-eb-business", new Object[0]));
		}
		return transToModel(dynamicObject);
	}

	/**
	 * The result follows the order of the given ids, and ids with no row are dropped. For example,
	 * ids [5, 3] with both found gives boxes 5 then 3. indexOf returns the first position, so a
	 * repeated id sorts by its first occurrence.
	 */
	public List<AnalysisCanvasBox> load(List<Long> ids) {
		DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, "id,canvasid,name,status,type,bseq", new QFilter[]{new QFilter("id", "in", ids)});
		if (CollectionUtils.isEmpty(dataList)) {
			return Collections.emptyList();
		}
		return dataList.stream()
				.map(this::transToModel)
				.sorted(Comparator.comparingInt(o -> ids.indexOf(o.getId())))
				.collect(Collectors.toList());
	}

	/**
	 * 根据画布ID加载基础沙盘
	 * @param canvasId 画布Id
	 */
	public AnalysisCanvasBox loadBaseBox(Long canvasId) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
				new QFilter[]{new QFilter("canvasid","=",canvasId)
				.and("type","=", AnalysisCanvasConstants.BoxType.BASE.getValue())});
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("当前沙盘不存在。请关闭画布，重新打开。", "AnalysisCanvasService_1", "epm-eb-business", new Object[0]));
		}
		return transToModel(dynamicObject);
	}

	/**
	 * 根据画布ID加载已激活的一条数据
	 * @param canvasId 画布Id
	 */
	public AnalysisCanvasBox loadActivated(Long canvasId) {

		// A canvas with no activated box is not an error here; the branch below handles it.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
				new QFilter[]{new QFilter("canvasid","=",canvasId)
						.and("status","=", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue())});
		/* 没有已激活的沙盘时，激活基础沙盘 */
		if (dynamicObject == null) {
			// Throws if the canvas has no base box either.
			AnalysisCanvasBox baseBox = loadBaseBox(canvasId);
			// Stores the activation, so later calls find this box through the query above.
			updateActivatedBox(baseBox.getId(),canvasId);
			return baseBox;

		}
		return transToModel(dynamicObject);
	}
	
	/**
	 * 根据画布ID加载其下所有沙盘,且按照排序
	 * @param canvasId 画布Id
	 */
	public List<AnalysisCanvasBox> loadByCanvas(Long canvasId) {

		// Sorted by bseq ascending, which getSeq relies on when it reads the last element.
		DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, "id,canvasid,name,status,type,bseq", new QFilter[]{new QFilter("canvasid", "=", canvasId)},"bseq");
		if (CollectionUtils.isEmpty(dataList)) {
			return Collections.emptyList();
		}
		return dataList.stream()
				.map(this::transToModel)
				.collect(Collectors.toList());
	}

	/**
	 * 根据画布ID按照排序加载前两个沙盘的主键id
	 * @param canvasId 画布Id
	 */

	public List<Object>  loadCompareCanvas(Long canvasId) {
		QFilter qFilter = new QFilter("canvasid", "=", canvasId);
		// Returns at most two primary keys, lowest bseq first.
		return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME,qFilter.toArray(),"bseq",2);
	}

	/**
	 * 获取画布下ID最大的几个沙盘
	 * @param canvasId 画布Id
	 * @param size 数量
	 */
	public List<Object>  loadLatestBox(Long canvasId, int size) {
		QFilter qFilter = new QFilter("canvasid", "=", canvasId);
		// Returns up to size primary keys, largest id first.
		return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME,qFilter.toArray(),"id desc",size);
	}
	/**
	 * 获取下一个排序号
	 * @param canvasId 画布Id
	 */
	public int getSeq(long canvasId) {
		List<AnalysisCanvasBox> boxList = loadByCanvas(canvasId);
		if (CollectionUtils.isNotEmpty(boxList)) {
			// Because the list is sorted by bseq, the last box holds the highest sequence. For
			// example, sequences 1, 2, 5 give 6, and a canvas with no boxes gives 1.
			return boxList.get(boxList.size() - 1).getSeq() + 1;
		}
		return 1;
	}

	/**
	 * 加载画布下的沙盘ID
	 * @param canvasId 画布Id
	 */
	public List<Long> loadBoxIdByCanvas(Long canvasId) {
		return loadByCanvas(canvasId).stream()
				.map(AnalysisCanvasBox::getId)
				.collect(Collectors.toList());
	}

	/* 复制画布沙盘数据 */
	public void copySandbox(Long oldCanvasId,Long newCanvasId) {
		List<AnalysisCanvasBox> oldAnalysisCanvasBoxList = loadByCanvas(oldCanvasId);
		List<AnalysisCanvasBox> newAnalysisCanvasBoxList = getNewAnalysisCanvasBoxList(oldAnalysisCanvasBoxList, newCanvasId);
		/* copy 保存 */
		copyDataSave(newAnalysisCanvasBoxList);
	}

	/* 按新画布生成沙盘副本列表 */
	public List<AnalysisCanvasBox> getNewAnalysisCanvasBoxList(List<AnalysisCanvasBox> oldAnalysisCanvasBoxList,Long newCanvasId) {
		int size = oldAnalysisCanvasBoxList.size();
		List<AnalysisCanvasBox> newAnalysisCanvasBoxList = new ArrayList<>(size);
		// Ids are generated up front and sorted, so the copies get ascending ids in the same order
		// as the input list. With three boxes, the first gets the smallest of the three new ids.
		List<Long> ids = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			ids.add(GlobalIdUtil.genGlobalLongId());
		}
		Collections.sort(ids);
		// A counter object is used because the lambda cannot change a local int.
		AtomicInteger num = new AtomicInteger(0);
		oldAnalysisCanvasBoxList.forEach(oldAnalysisCanvasBox -> {
			AnalysisCanvasBox newAnalysisCanvasBox = new AnalysisCanvasBox();
			try {
				// BeanUtils takes the destination first. All properties are copied, then the
				// canvas id and id are overwritten, so name, type, seq and status carry over.
				BeanUtils.copyProperties(newAnalysisCanvasBox,oldAnalysisCanvasBox);
			} catch (IllegalAccessException | InvocationTargetException e) {
				log.error(e.getMessage(),e);
				throw new KDBizException(e.getMessage());
			}
			newAnalysisCanvasBox.setCanvasId(newCanvasId);
			newAnalysisCanvasBox.setId(ids.get(num.getAndIncrement()));
			newAnalysisCanvasBoxList.add(newAnalysisCanvasBox);
		});

		return newAnalysisCanvasBoxList;
	}
	
	public Object[] save(List<AnalysisCanvasBox> models) {
		// Mapping happens before the transaction opens. For existing ids it loads the current row
		// so the save updates it in place.
		DynamicObject[] objects = models.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
		try (TXHandle tx = TX.required()) {
			try {
				// Returns whatever SaveServiceHelper.save returns for the saved objects.
				return SaveServiceHelper.save(objects);
			} catch (Throwable e) {
				tx.markRollback();
				log.error(e.getMessage(),e);
				throw new KDBizException(e.getMessage());
			}
		}
	}

	public void copyDataSave(List<AnalysisCanvasBox> models) {
		// Every copy becomes a new object with the id preset in getNewAnalysisCanvasBoxList.
		DynamicObject[] objects = models.stream().map(this::copyPackageDynamicObject).toArray(DynamicObject[]::new);
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(objects);
			} catch (Throwable e) {
				tx.markRollback();
				log.error(e.getMessage(),e);
				throw new KDBizException(e.getMessage());
			}
		}
	}

	public void updateActivatedBox(Long boxId, Long canvasId){
		// Both updates share one transaction. If the second fails, the rollback also undoes the
		// reset, so the previous statuses stay.
		try (TXHandle tx = TX.required()) {
			try {
				//首先将对应画布的所有沙盘全部置为"未激活"
				DB.update(BgBaseConstant.epm, "update T_EB_ANALYSISCANVAS_BOX set fstatus = ? where fcanvasid = ?",
						new Object[]{AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue(), canvasId});
				//再将一个沙盘修改为"已激活"
				DB.update(BgBaseConstant.epm,"update T_EB_ANALYSISCANVAS_BOX set fstatus = ? where fid = ?",
						new Object[]{AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue(), boxId});

			} catch (Throwable e) {
				tx.markRollback();
				log.error(e.getMessage(),e);
				throw new KDBizException(e.getMessage());
			}
		}
	}
	
	public void delete(List<Long> ids) {
		// Runs four steps in order: removes the in-memory sandbox, then the box data, then the
		// comments, then the box rows, all inside one required transaction.
		try (TXHandle tx = TX.required()) {
			try {
				//移除内存沙盘
				AnalysisCubeService.getInstance().delSandbox(ids);
				// 删除沙盘数据
				AnalysisCanvasBoxDataService.getInstance().deleteByBox(ids);
				// 删除评论
				AnalysisCanvasCommentService.getInstance().deleteByBox(ids);
				// 删除沙盘
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {new QFilter("id", "in", ids)});
			} catch (Throwable e) {
				tx.markRollback();
				log.error(e.getMessage(),e);
				throw new KDBizException(e.getMessage());
			}
		}
	}
	
	public void deleteByCanvasId(Long canvasId) {
		// Box ids are collected before delete, because the rows are gone afterwards and the
		// prediction cleanup still needs them.
		List<Long> boxIds = loadBoxIdByCanvas(canvasId);
		delete(boxIds);
		// Runs after delete returns, outside delete's transaction block.
		PredictRecordService.getInstance().deleteCanvasRecord(canvasId, boxIds);
	}

	/**
	 * 沙盘数据转对象
	 */
	public AnalysisCanvasBox transToModel(DynamicObject dynamicObject) {
		AnalysisCanvasBox model = new AnalysisCanvasBox();
		model.setId(dynamicObject.getLong("id"));
		model.setCanvasId(dynamicObject.getLong("canvasid"));
		model.setType(dynamicObject.getString("type"));
		model.setName(dynamicObject.getString("name"));
		// The bseq column is stored as the model's seq.
		model.setSeq(dynamicObject.getInt("bseq"));
		model.setStatus(dynamicObject.getString("status"));
		return model;
	}
	
	/**
	 * 沙盘对象转数据
	 */
	private DynamicObject packageDynamicObject(AnalysisCanvasBox model) {
		Long id = model.getId();
		DynamicObject dynamicObject;
		// A model without an id gets a fresh global id and a new object. Otherwise the existing
		// row is loaded and its fields overwritten. The generated id is set only on the
		// DynamicObject, not on the model.
		if (IDUtils.isNull(id)) {
			id = (GlobalIdUtil.genGlobalLongId());
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		} else {
			dynamicObject = BusinessDataServiceHelper.loadSingle(id,ENTITY_NAME);
		}
		dynamicObject.set("id",id);
		dynamicObject.set("canvasid", model.getCanvasId());
		dynamicObject.set("name", model.getName());
		dynamicObject.set("type", model.getType());
		dynamicObject.set("bseq", model.getSeq());
		dynamicObject.set("status",model.getStatus());
		
		return dynamicObject;
		
	}
	
	/**
	 * 沙盘copy 对象转数据
	 */
	private DynamicObject copyPackageDynamicObject(AnalysisCanvasBox model) {

		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		// The copy keeps its preset id and does not generate a new one, so it matches the sorted
		// ids assigned earlier.
		dynamicObject.set("id",model.getId());
		dynamicObject.set("canvasid", model.getCanvasId());
		dynamicObject.set("name", model.getName());
		dynamicObject.set("type", model.getType());
		dynamicObject.set("bseq", model.getSeq());
		dynamicObject.set("status",model.getStatus());

		return dynamicObject;

	}
	
}
