/*
 * Reads and writes rows of eb_rpa_entity_ref, each linking an RPA integration (field rpainte) to
 * an entity, with a view, model, number, name and report type. The DAO is a lazily created
 * singleton with no mutable state. Queries filter by integration, entity or id, and return either
 * raw DynamicObjects or RpaEntityRef models built by transToModel. Writes go back through
 * packageDynamicObject, which creates a new row when a model has no id and otherwise loads and
 * overwrites the stored row.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 操作 eb_rpa_entity_ref 数据
 */
public class RpaEntityRefDao {

	private static final String ENTITY_NAME = "eb_rpa_entity_ref";

	/**
	 * The JVM builds the instance on the first getInstance call, and class initialization ensures
	 * it is built once.
	 */
	private static class InnerClass {
		private static final RpaEntityRefDao instance = new RpaEntityRefDao();
	}

	public static RpaEntityRefDao getInstance() {
		return InnerClass.instance;
	}

	private RpaEntityRefDao() {}

	/**
	 * The argument is used as the row's primary key, and all fields are loaded.
	 */
	public DynamicObject load(Long orgId) {
		return BusinessDataServiceHelper.loadSingle(orgId, ENTITY_NAME);
	}

	public DynamicObject load(Long entityId, Long integrationId) {
		QFilter q1 = new QFilter("entity", QCP.equals, entityId);
		QFilter q2 = new QFilter("rpainte", QCP.equals, integrationId);
		// Only the listed fields are loaded, so rpainte and model are not set on the result.
		return BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
				"id, name, number, view, entity, reporttype", new QFilter[]{q1, q2});
	}

	public DynamicObject[] load(List<Long> ids) {
		QFilter q1 = new QFilter("id", QCP.in, ids);
		return BusinessDataServiceHelper.load(ENTITY_NAME, "id, entity, rpainte", new QFilter[]{q1});
	}

	/**
	 * 查询集成外联下的实体映射数据
	 *
	 * @param rpaIntegrationId rpaIntegrationId
	 *
	 * @return java.util.List<kd.epm.eb.business.rpa.entity.RpaEntityRef>
	 */
	public List<RpaEntityRef> loadDataToModel(Long rpaIntegrationId) {
		QFilter q1 = new QFilter("rpainte", QCP.equals, rpaIntegrationId);
		// model is selected because transToModel reads model.id. transToModel sets neither
		// modifier nor modify time.
		DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_NAME,
				"id, name, number, view, entity, reporttype, entity, rpainte, model", new QFilter[]{q1});
		if(load.length == 0 ){ return Collections.emptyList(); }
		return Arrays.stream(load).map(this::transToModel).collect(Collectors.toList());
	}

	/***
	 *
	 * 根据 外联数据查询
	 *
	 * @param integrationIds 外联IDs
	 *
	 * @return kd.bos.dataentity.entity.DynamicObject[]
	 */
	public DynamicObject[] loadByIntegration(List<Long> integrationIds) {
		QFilter q = new QFilter("rpainte", QCP.in, integrationIds);
		return BusinessDataServiceHelper.load(ENTITY_NAME, "id, name, number, view, entity, reporttype, entity, rpainte", new QFilter[]{q});
	}

	/**
	 * 根据RPA集成外联id和实体id查询实体对应的视图
	 *
	 * @param rpaIntegrationId rpaIntegrationId
	 * @param entityIds entityIds
	 *
	 * @return java.util.Map<java.lang.Long, java.lang.Long> 实体id - 视图id
	 */
	public Map<Long, Long> loadEntityView(Long rpaIntegrationId, List<Long> entityIds) {
		QFilter qFilter = new QFilter("rpainte", QCP.equals, rpaIntegrationId);
		qFilter.and("entity", QCP.in, entityIds);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, "view, entity", qFilter.toArray());
		if(CollectionUtils.isEmpty(dynamicObjects)){
			return new HashMap<>(16);
		}
		// If an entity appears in several rows, the first view met is kept. An empty result gives
		// a new mutable HashMap.
		return dynamicObjects.stream().collect(Collectors.toMap(e -> e.getLong("entity"), e -> e.getLong("view"), (o1,o2) -> o1));
	}

	/**
	 * Tells whether another row in the same integration and report type already uses this number.
	 * When IDUtils.isNotEmptyLong accepts id, that row itself is excluded, so an edited record
	 * does not clash with its own number.
	 */
	public boolean numberIsExists(Long id, String number, String reportType, Long integrationId) {
		QFilter qFilter = new QFilter("number", QCP.equals, number);
		qFilter.and(new QFilter("reporttype", QCP.equals, reportType));
		qFilter.and(new QFilter("rpainte", QCP.equals, integrationId));
		if(IDUtils.isNotEmptyLong(id)){
			qFilter.and(new QFilter("id", "!=", id));
		}
		return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
	}

	/**
	 * Detects a second row with this entity in the same integration, leaving out the row with the
	 * given id.
	 */
	public boolean entityNumberIsExists(Long id, Long entityId, Long integrationId) {
		QFilter qFilter = new QFilter("entity", QCP.equals, entityId);
		qFilter.and(new QFilter("rpainte", QCP.equals, integrationId));
		if(IDUtils.isNotEmptyLong(id)){
			qFilter.and(new QFilter("id", "!=", id));
		}
		return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
	}

	public List<Long> getEntityIds(Long integrationId) {
		DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "entity", new QFilter[]{
				new QFilter("rpainte", QCP.equals, integrationId)
		});
		if(CollectionUtils.isNotEmpty(query)){
			// One entry per row, with no de-duplication.
			return query.stream().map(dynamicObject -> dynamicObject.getLong("entity")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", QCP.in, rpaIntegrationIds)});
	}

	/**
	 * RpaEntityRef list 转动态对象数组 用于保存
	 *
	 * @param data data
	 */
	public void save(List<RpaEntityRef> data) {
		save(data.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new));
	}

	/**
	 * 在事务中保存数据，失败时回滚
	 *
	 * @param newDyDynamicObjects newDyDynamicObjects
	 */
	public void save(DynamicObject[] newDyDynamicObjects) {
		// The handle is closed by try-with-resources. A failure first marks the transaction for
		// rollback, then is rethrown as a KDBizException that carries only the message.
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(newDyDynamicObjects);
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 根据ids删除映射的实体维度数据
	 *
	 * @param ids ids
	 */
	public void delete(List<Long> ids) {
		try(TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.in, ids)});
			}catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 *
	 * 复制数据
	 *
	 * @param oldRpaIntegrationId 原数据ID
	 * @param newRpaIntegrationId 新数据ID
	 *
	 */
	public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId){
		List<RpaEntityRef> load = loadDataToModel(oldRpaIntegrationId);
		if(CollectionUtils.isEmpty(load)){ return; }

		Long currUserId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		DynamicObject[] newDyDynamicObjects = new DynamicObject[load.size()];
		// A lambda cannot assign a local int, so the AtomicInteger gives each copy its array slot,
		// in load order.
		AtomicInteger row = new AtomicInteger(0);
		load.forEach(data -> {
			RpaEntityRef newModel = new RpaEntityRef();
			try {
				// copyProperties takes the destination first, so data's properties are copied into
				// newModel.
				BeanUtils.copyProperties(newModel, data);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new KDBizException(e.getMessage());
			}
			// Clearing the id makes packageDynamicObject create a row with a new global id.
			// Keeping it would load and overwrite the old integration's row.
			newModel.setId(null);
			newModel.setRpaInteId(newRpaIntegrationId);
			newModel.setModifier(currUserId);
			newModel.setModifyTime(now);
			DynamicObject newDynamicObject = packageDynamicObject(newModel);
			int i = row.getAndIncrement();
			newDyDynamicObjects[i] = newDynamicObject;
		});
		SaveServiceHelper.save(newDyDynamicObjects);
	}

	/**
	 * 转为 RpaEntityRef
	 *
	 * @param dynamicObject dynamicObject
	 *
	 * @return kd.epm.eb.business.rpa.entity.RpaEntityRef
	 */
	private RpaEntityRef transToModel(DynamicObject dynamicObject) {
		RpaEntityRef model = new RpaEntityRef();
		model.setId(dynamicObject.getLong("id"));
		model.setModel(dynamicObject.getLong("model.id"));
		model.setRpaInteId(dynamicObject.getLong("rpainte.id"));
		model.setViewId(dynamicObject.getLong("view.id"));
		model.setEntityId(dynamicObject.getLong("entity.id"));
		model.setCorpNumber(dynamicObject.getString("number"));
		model.setCorpName(dynamicObject.getString("name"));
		model.setReportType(dynamicObject.getString("reporttype"));
		return model;
	}

	/**
	 * model转动态对象
	 *
	 * @param model RpaEntityRef Model
	 *
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	private DynamicObject packageDynamicObject(RpaEntityRef model) {
		Long id = model.getId();
		DynamicObject dynamicObject;
		// If IDUtils.isNull accepts id, a new row with a generated global id is built; otherwise
		// the stored row is loaded. In both cases every listed field is then overwritten with the
		// model's value as it stands, null included.
		if(IDUtils.isNull(id)) {
			id = GlobalIdUtil.genGlobalLongId();
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		} else {
			dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
		}
		dynamicObject.set("id", id);
		dynamicObject.set("model", model.getModel());
		dynamicObject.set("view", model.getViewId());
		dynamicObject.set("rpainte", model.getRpaInteId());
		dynamicObject.set("entity", model.getEntityId());
		dynamicObject.set("number", model.getCorpNumber());
		dynamicObject.set("name", model.getCorpName());
		dynamicObject.set("reporttype", model.getReportType());
		dynamicObject.set("modifier", model.getModifier());
		dynamicObject.set("modifytime", model.getModifyTime());
		return dynamicObject;
	}



}
