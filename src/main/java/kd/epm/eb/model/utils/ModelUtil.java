/*
 * Static helpers that work out which models the current user may see from a form view, and build
 * query filters that limit model lookups by application and by those ids. queryApp maps the view's
 * app id to an ApplicationTypeEnum. getModelQfilterByApp turns that into a ReportType filter.
 * getModelIds merges model id sets from the permission helpers, and getModelFilter pairs both
 * results as two filters. The is*Model checks read a model's report type from ModelCacheContext,
 * and getDefaultModel picks one permitted model in a fixed order of sources.
 */
package kd.epm.eb.model.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;

public class ModelUtil {

	/**
	 * 获取应用类型
	 * 
	 * @param view
	 * @return
	 */
	public static ApplicationTypeEnum queryApp(IFormView view) {
		String appnumber = view.getFormShowParameter().getAppId();
		return ApplicationTypeEnum.getEnumByNumber(appnumber, view);
	}
	
	/**
	 * Returns the app id cut to its first four characters, and shorter ids unchanged; for example,
	 * a six-character id gives its first four characters.
	 */
	public static String getOtherAppNum(IFormView view) {
		String appNum = view.getFormShowParameter().getAppId();
		if (appNum.length() > 4) {
			appNum =  appNum.substring(0,4);
		}
		return appNum;
	}

	/**
	 * 根据不同的应用过滤模型
	 * 
	 * @param view
	 * @return
	 */
	public static List<QFilter> getModelFilter(IFormView view) {
		return getModelFilter(view,false);
	}

	/**
	 *  根据不同的应用过滤模型并且当前用户有添加的权限之一
	 * @param view
	 * @param onlyManager true:只取当前用户管理的模型,false:拥有任意一种权限的模型都可以看到
	 * @return
	 */
	public static Set<Long> getModelIds(IFormView view,boolean onlyManager) {
		// The linked set keeps ids in the order the helpers return them, so callers that take the
		// first element get a stable pick.
		Set<Long> ids = Sets.newLinkedHashSet();
		// When the parent view is the epm_user_assignperm form, the user-limited model list is
		// fetched with a null application and replaces the empty set, so the view's own
		// application plays no part.
		if (view.getParentView() != null && "epm_user_assignperm".equals(view.getParentView().getEntityId())) {
			ids = ModelServiceHelper.getLimitedModelListByUser(null);
		} else {
			// 列表视图按其单据标识取权限
			String source = view.getEntityId();
			// For these list shell entities the permission source becomes the bill form the list
			// shows, not the shell's own entity id; all five branches do the same substitution.
			if (view instanceof ListView && "bos_list".equals(source)) {
				source =  ((ListView) view).getBillFormId();
			}else if(view instanceof ListView && "bos_templatetreelist".equals(source)){
				source =  ((ListView) view).getBillFormId();
			}else if(view instanceof ListView && "bos_treelist".equals(source)){
				source =  ((ListView) view).getBillFormId();
			}else if(view instanceof ListView && "bgc_recipientmapboslist".equals(source)){
				source =  ((ListView) view).getBillFormId();
			}else if(view instanceof ListView && "eb_approvebill_newlist".equals(source)){
				source =  ((ListView) view).getBillFormId();
			}
			// eb_adddimmaterule pages are checked against the eb_dimmaterulelist permissions.
			if("eb_adddimmaterule".equals(source)){
				source="eb_dimmaterulelist";
			}
			ApplicationTypeEnum application = queryApp(view);
			// onlyManager keeps just managed models; otherwise the result is the union of
			// function, manage and role permissions for the resolved source.
			if (onlyManager) {
				Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(application);
				ids.addAll(manageModelIds);		
			}else {
				ids.addAll(getModelIdsWithPerm(source, application));
			}
		}
		return ids;
	}
	

	/**
	 * 汇总当前用户有功能权限、管理权限或角色权限的模型ID
	 * @param entityType
	 * @param application
	 * @return
	 */
	public static Set<Long> getModelIdsWithPerm(String entityType, ApplicationTypeEnum application) {
		// Union of three sources in the order function permission, managed, role; a model found by
		// more than one source appears once.
		Set<Long> ids = Sets.newLinkedHashSet();
		Set<Long> effectives = FunPermissionHelper.getEffectiveByPermModel(entityType, application);
		Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(application);
		
		Long userId = UserUtils.getUserId();
		// Role-granted models for this user on epm_model, for the entity and a fixed permission
		// item id.
		Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model", application,
				entityType,"47150e89000000ac");
		
		ids.addAll(effectives);
		ids.addAll(manageModelIds);
		ids.addAll(perRoleIds);
		return ids;
	}


	/**
	 * @param entityType
	 * @param application
	 * @param permItemId
	 *            有权限项目的查询
	 * @return
	 */
	public static Set<Long> getModelIdsWithPermItem(String entityType, ApplicationTypeEnum application,String permItemId) {
		Set<Long> ids = Sets.newLinkedHashSet();
		Set<Long> effectives = FunPermissionHelper.getEffectiveByPermItemModel(entityType, application,permItemId);
		// Unlike getModelIdsWithPerm, managed models come from the overload that takes no
		// application.
		Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
		
		Long userId = UserUtils.getUserId();
		Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model",
				application,entityType,permItemId);
		
		ids.addAll(effectives);
		ids.addAll(manageModelIds);
		ids.addAll(perRoleIds);
		return ids;
	}
	
	/**
	 * The list holds the application filter first and the id filter second; an empty id set still
	 * produces an "id in" filter, just with no values.
	 */
	public static List<QFilter> getModelFilter(IFormView view,boolean onlyManager) {
		QFilter qf = getModelQfilterByApp(view);
		List<QFilter> modelQFilters = new ArrayList<>();
		modelQFilters.add(qf);
		Set<Long> ids = getModelIds(view, onlyManager);
		modelQFilters.add(new QFilter("id", "in", ids));
		return modelQFilters;
	}

	/**
	 * 根据不同应用获取实际Qfilter
	 * 
	 * @param view
	 * @return
	 */
	public static QFilter getModelQfilterByApp(IFormView view) {
		ApplicationTypeEnum application = queryApp(view);
		// Default matches ReportType equal to the application's own index; the switch overrides it
		// so BGM matches BGMD, BGC and BGBD match any of EB, BGMD or BG, and BGRP matches BGMD or
		// BG, while EB and BG keep the same result as the default.
		QFilter qcf = new QFilter("ReportType", "=", application.getIndex());
		switch (application) {
		case BGM:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex());
			break;
		case EB:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex());
			break;
		case BG:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.BG.getIndex());
			break;
		case BGC:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex())
					.or("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex())
					.or(new QFilter("ReportType", "=", ApplicationTypeEnum.BG.getIndex()));
			break;
		case BGBD:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex())
					.or("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex())
					.or("ReportType", "=", ApplicationTypeEnum.BG.getIndex());
			break;
		case BGRP:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex())
					.or(new QFilter("ReportType", "=", ApplicationTypeEnum.BG.getIndex()));
			break;
		default:
			break;
		}
		return qcf;
	}

	public static boolean isBGModel(Long modelId) {
		// Null or zero ids return false without touching the cache, and a cache entry with no
		// model object is also false.
		if (modelId == null || modelId == 0L)
			return false;
		Model modelobj = ModelCacheContext.getOrCreate(modelId).getModelobj();
		if(modelobj != null){
			String reportType = modelobj.getReportType();
			return ApplicationTypeEnum.BG.getIndex().equals(reportType);
		} else {
			return false;
		}
	}

	public static boolean isEbOrBgModel(Long modelId){
		// Zero is rejected before the cache lookup; a model with report type EB or BG passes.
		if(modelId == 0) return false;
		Model modelobj = ModelCacheContext.getOrCreate(modelId).getModelobj();
		if(modelobj != null){
			String reportType = modelobj.getReportType();
			return ApplicationTypeEnum.BG.getIndex().equals(reportType) || ApplicationTypeEnum.EB.getIndex().equals(reportType);
		} else {
			return false;
		}
	}

	public static boolean isEbModel(Long modelId){
		if(modelId == 0) return false;
		Model modelobj = ModelCacheContext.getOrCreate(modelId).getModelobj();
		if(modelobj != null){
			String reportType = modelobj.getReportType();
			return ApplicationTypeEnum.EB.getIndex().equals(reportType);
		} else {
			return false;
		}
	}

	/**
	 * 模型是否全部属于预算模型
	 * @param modelIds 模型Id
	 */
	public static boolean isAllBGModel(List<Long> modelIds){
        // An empty or null list gives false, not the vacuous true an "all" check would give.
        if (CollectionUtils.isEmpty(modelIds)) {
            return false;
        }

		boolean isAllBGModel = true;
		// Stops at the first id that is not a BG model.
		for (Long modelId : modelIds) {
			boolean bgModel = isBGModel(modelId);
			if(!bgModel){
				isAllBGModel = false;
				break;
			}
		}

		return isAllBGModel;
	}

	/**
	 * 获取默认模型数据
	 * @param entityId
	 * @param application ApplicationTypeEnum
	 * @return Long
	 */
	public static Long getDefaultModel(String entityId, ApplicationTypeEnum application) {
		// Zero means no model was found; sources are tried in order managed, function permission,
		// role, and the first id of the first non-empty set wins.
		Long modelId = 0L;
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(application);
		if (modelIds.size() != 0) {
			modelId = modelIds.iterator().next();
		} else {
			modelIds = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
			if (modelIds.size() != 0) {
				modelId = modelIds.iterator().next();
			} else {
				modelIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",
						application, entityId, "47150e89000000ac");
				if (modelIds.size() != 0) {
					modelId = modelIds.iterator().next();
				}
			}
		}
		return modelId;
	}

    /**
     * Adds "bussmodel.name" to the caller's hide set when the cached model reports isModelByEB or
     * has BG report type; otherwise the set is left unchanged, and null or zero ids return at
     * once.
     */
    public static void hideBussModelNameByEbOrBgModel (Set<String> colsToHide, Long modelId) {

        if(modelId == null || modelId == 0) return;
        Model modelobj = ModelCacheContext.getOrCreate(modelId).getModelobj();
        boolean modelByEB = modelobj.isModelByEB();
        boolean bgOrOtherModel = modelByEB || isBGModel(modelId);

        if(bgOrOtherModel) {
            colsToHide.add("bussmodel.name");
        } else {
            return;
        }
    }

	public static Boolean isNewEb(){
		// True when at least one epm_model row has ReportType "6".
		QFilter qFilter = new QFilter("ReportType", "=", "6");
		return QueryServiceHelper.exists("epm_model", new QFilter[]{qFilter});
	}
}
