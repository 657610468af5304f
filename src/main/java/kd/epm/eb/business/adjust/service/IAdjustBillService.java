package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

/**
 * 调整单服务：读取调整行的预算数，把占用数、预算数写入多维数据。
 * 实现按调整单类型区分（费用调整、综合调整），由 AdjustHelper.getInstance 选择。
 */
public interface IAdjustBillService {

    /**
     * 调整行的预算数据：行键 -> (行号, 预算数) 列表
     */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);

    /**
     * 提交（isSubmit 为 true）时写入占用数，撤销提交时冲回
     */
    void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit);

    /**
     * 审核（isAudit 为 true）时写入调整后的预算数，反审核时冲回
     */
    void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit);
}
