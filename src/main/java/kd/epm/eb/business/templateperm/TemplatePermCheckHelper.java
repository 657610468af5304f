/*
 * Decides whether a user or user group may use one budget template for one entity member under a
 * given scheme.
 */
package kd.epm.eb.business.templateperm;

import java.util.Collections;
import java.util.Set;

import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 预算模板权限检查帮助类
 *
 */
public class TemplatePermCheckHelper {

    /**
     * 校验用户/用户组数据范围是否满足模板权限
     * @param model 模型
     * @param userId 用户或用户组id
     * @param templateId 模板id
     * @param dimMemId 实体成员id
     * @param schemeId 方案id
     * @return true满足，false不满足
     */
    public static boolean checkUserOrUserGroupTemplatePerm(Long model, Long userId, Long templateId,
                                                           Long dimMemId, Long schemeId) {
        // A user with root permission on the model passes at once, and no template lookup runs.
        boolean modelManager = ModelServiceHelper.isUserHasRootPermByModel(userId, model);
        if (modelManager) {
            return true;
        }
        // The scheme is resolved to its view id. The permitted-template query then runs for this
        // single template and member, so any non-empty result means the permission is granted.
        Long schemeViewId = TemplatePermServiceHelper.getSchemeViewId(schemeId);
        Set<Long> hasPermTemplateIds = TemplatePermServiceHelper.getUserHasPermTemplateIds(model, TemplateTypeEnum.BUDGET,
                Collections.singleton(templateId), Collections.singleton(dimMemId), schemeViewId, userId);
        return hasPermTemplateIds.size() > 0;
    }

}
