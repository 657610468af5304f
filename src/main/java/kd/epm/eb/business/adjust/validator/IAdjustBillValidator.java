package kd.epm.eb.business.adjust.validator;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.adjust.AdjustBill;

/**
 * Description: 预算调整单校验接口
 *
 */
public interface IAdjustBillValidator {

    /**
     * 维度视图校验
     */
    public boolean validateDimView(AdjustBill entity, Set<String> adjustBillHeadDims, List<String> adjustBillHeadDimNumbers);

    /**
     * 维度是否相同校验
     */
    public boolean validateRowDimSame(AdjustBill entity, Set<String> adjustBillHeadDims, List<String> adjustBillHeadDimNumbers, boolean isLogicalVersion);

    /**
     * 维度规则校验
     */
    public boolean validateDimRule(AdjustBill entity, Set<String> adjustBillHeadDims, List<String> adjustBillHeadDimNumbers, String formType);


    /**
     * 校验业务单据正在被调整
     */
    public boolean validateOnOrderBill(AdjustBill entity, Set<String> adjustEntrys,
                                       List<String> adjustBillHeadDimNumbers, Set<Long> adjustTypes, boolean isLogicalVersion);

    /**
     * 维度是否锁定
     */
    public boolean validateDimLock(AdjustBill entity, Set<String> adjustBillHeadDims, List<String> adjustBillHeadDimNumbers, String formType);
}
