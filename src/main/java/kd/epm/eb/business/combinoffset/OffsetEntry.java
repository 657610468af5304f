/*
 * Holds one offset entry: header ids for the model, version, period, organisations and rule, plus
 * a list of Detail rows, each tagged SENDER or RECEIVER and carrying an amount and a quantity.
 * Rows are built through addOrUpdateDetail, which merges into a matching row, or through
 * addDetail, which always appends. sumAmount and the quantity sums total each side, and
 * checkAmountBalance tests whether the signed sides cancel. handleDiff closes any gap, either by
 * adjusting an existing row or, in SPECIFYACCOUNT mode, by appending a row on the rule's
 * difference account. Account directions, the handling mode and the difference account are read
 * lazily through the business data cache and kept in fields, so later calls reuse them.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.enums.OffsetSourceEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 抵消分录
 *
 */
public class OffsetEntry {
    private Long id;
    private String number; // 分录编码
    private String status;

    private Long modelid; // 场景
    private Long busmodelid; // 业务建模ID
    private Long versionid; // 版本
    private Long datatypeid; // 数据类型
    private Long periodid; // 期间
    private Long audittrailid; // 审计追踪ID
    private Long currencyid; // 币种
    /**
     * Amount metric id, defaulting to 0. handleDiff and handleDiffSpecifyAccount test it with
     * IDUtils to decide whether amounts are adjusted at all.
     */
    private Long metricid = 0L; // 金额指标
    /**
     * Quantity metric id, defaulting to 0. It is tested the same way to decide whether quantities
     * are adjusted.
     */
    private Long metricqtyid = 0L; // 数量指标

    private Long changetypeid; // 变动类型ID
    /**
     * Rule id that getVarhandle and getVaraccount use to load the eb_offsetrule record lazily from
     * the cache.
     */
    private Long offsetruleid; // 抵消规则ID

    private Long cslorgid; // 合并主体组织ID
    private Long offsetorgid; // 内部单位ID
    private String offsetcatalog; // 抵消分录类型编码

    /**
     * Difference-handling mode. It stays null until setVarhandle is called or getVarhandle loads
     * it from the rule.
     */
    private VarhandleEnum varhandle = null;
    /**
     * Account that receives the difference in SPECIFYACCOUNT mode. It is filled on the first
     * getVaraccount call unless set beforehand.
     */
    private AccountMember varaccount = null;

    /**
     * Custom dimension member ids start at 0 rather than null.
     */
    private Long selfdim1id = 0L;
    private Long selfdim2id = 0L;
    private Long selfdim3id = 0L;
    private Long selfdim4id = 0L;
    private Long selfdim5id = 0L;
    private Long selfdim6id = 0L;

    private Long creatorid;
    private Date createtime;
    private Long modifierid;
    private Date modifytime;

    /**
     * Cache from account id to direction index, filled on demand by getAccountDC. setAccountDCMap
     * installs the caller's map object itself, so lookups made here are written into that shared
     * map.
     */
    Map<Long, Integer> accountDCMap = null; // 科目借贷方向
    Map<String, String> fieldMap = null; // 维度字段缩写名称映射


    /**
     * Rows in insertion order. The first row of a side is the one handleDiff adjusts and the one
     * whose organisation pair handleDiffSpecifyAccount copies.
     */
    private List<Detail> details = new ArrayList<>(16);

    protected final static Log log = LogFactory.getLog(OffsetEntry.class);

    /**
     * 从属抵消规则
     */
    private OffsetRule offsetRule;
    
	public OffsetRule getOffsetRule() {
		return offsetRule;
	}
	
	/**
	 * The rule is fixed at construction. sumAmount reads its unilateral flag, not this entry's own
	 * unilateral field.
	 */
	public OffsetEntry(@NotNull OffsetRule offsetRule) {
		this.offsetRule = offsetRule;
	}

	
	
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCslorgid() {
        return cslorgid;
    }

    public void setCslorgid(Long cslorgid) {
        this.cslorgid = cslorgid;
    }

    public Long getOffsetorgid() {
        return offsetorgid;
    }

    public void setOffsetorgid(Long offsetorgid) {
        this.offsetorgid = offsetorgid;
    }

    public String getOffsetcatalog() {
        return offsetcatalog;
    }

    public void setOffsetcatalog(String offsetcatalog) {
        this.offsetcatalog = offsetcatalog;
    }

    public Long getOffsetruleid() {
        return offsetruleid;
    }

    public void setOffsetruleid(Long offsetruleid) {
        this.offsetruleid = offsetruleid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getBusmodelid() {
        return busmodelid;
    }

    public void setBusmodelid(Long busmodelid) {
        this.busmodelid = busmodelid;
    }

    public Long getVersionid() {
        return versionid;
    }

    public void setVersionid(Long versionid) {
        this.versionid = versionid;
    }

    public Long getDatatypeid() {
        return datatypeid;
    }

    public void setDatatypeid(Long datatypeid) {
        this.datatypeid = datatypeid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getAudittrailid() {
        return audittrailid;
    }

    public void setAudittrailid(Long audittrailid) {
        this.audittrailid = audittrailid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public Long getMetricid() {
        return metricid;
    }

    public void setMetricid(Long metricid) {
        this.metricid = metricid;
    }

    public Long getMetricqtyid() {
        return metricqtyid;
    }

    public void setMetricqtyid(Long metricqtyid) {
        this.metricqtyid = metricqtyid;
    }

    public Long getChangetypeid() {
        return changetypeid;
    }

    public void setChangetypeid(Long changetypeid) {
        this.changetypeid = changetypeid;
    }

    public Long getSelfdim1id() {
        return selfdim1id;
    }

    public void setSelfdim1id(Long selfdim1id) {
        this.selfdim1id = selfdim1id;
    }

    public Long getSelfdim2id() {
        return selfdim2id;
    }

    public void setSelfdim2id(Long selfdim2id) {
        this.selfdim2id = selfdim2id;
    }

    public Long getSelfdim3id() {
        return selfdim3id;
    }

    public void setSelfdim3id(Long selfdim3id) {
        this.selfdim3id = selfdim3id;
    }

    public Long getSelfdim4id() {
        return selfdim4id;
    }

    public void setSelfdim4id(Long selfdim4id) {
        this.selfdim4id = selfdim4id;
    }

    public Long getSelfdim5id() {
        return selfdim5id;
    }

    public void setSelfdim5id(Long selfdim5id) {
        this.selfdim5id = selfdim5id;
    }

    public Long getSelfdim6id() {
        return selfdim6id;
    }

    public void setSelfdim6id(Long selfdim6id) {
        this.selfdim6id = selfdim6id;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getModifierid() {
        return modifierid;
    }

    public void setModifierid(Long modifierid) {
        this.modifierid = modifierid;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    /**
     * Adds into the row that matches source, account, organisation and counter-organisation, or
     * appends a new row when none matches, and returns that row. It returns null and changes
     * nothing if any key is null or both values are null. Example: two calls with the same keys
     * and amounts 100 then 50 leave one row of 150. A null quantity leaves the quantity as it was.
     */
    public Detail addOrUpdateDetail(Long myorgid, Long interorgid,
                                    Long accountid, Long datasetid,
                                    OffsetSourceEnum source,
                                    BigDecimal amount, BigDecimal amoutqty) {
        if (myorgid == null
                || interorgid == null
                || accountid == null
                || source == null) {
            return null;
        }
        if (amount == null && amoutqty == null) {
            return null;
        }
        Detail detail = null;
        for (Detail d : getDetails()) {
            if (d.getSource() == source
                    && accountid.equals(d.accountid)
                    && myorgid.equals(d.myorgid)
                    && interorgid.equals(d.interorgid)) {
                detail = d;
                break;
            }
        }

        // 未找到，或该组织与往来组织的组合不存在，则新增一个
        if (detail == null || !getDetails().stream().anyMatch(e -> e.getMyorgid().equals(myorgid) && e.getInterorgid().equals(interorgid))) {
            // A new Detail starts at zero for both amount and quantity, so the additions below
            // give it exactly the passed values.
            detail = new Detail();
            detail.setMyorgid(myorgid);
            detail.setInterorgid(interorgid);
            detail.setAccountid(accountid);
            detail.setDatasetid(datasetid);
            detail.setSource(source);
            getDetails().add(detail);
        }

        // 累加
        if (amount != null) {
            detail.setAmount(detail.getAmount().add(amount));
        }

        if (amoutqty != null) {
            detail.setAmountqty(detail.getAmountqty().add(amoutqty));
        }
        return detail;
    }

    /**
     * Same checks as addOrUpdateDetail, but it always appends a new row, even when a row with the
     * same keys already exists, so several rows can share one key. handleDiffSpecifyAccount relies
     * on this to add a separate difference row.
     */
    public void addDetail(Long myorgid, Long interorgid,
                          Long accountid, Long datasetid,
                          OffsetSourceEnum source,
                          BigDecimal amount, BigDecimal amoutqty) {
        if (myorgid == null
                || interorgid == null
                || accountid == null
                || source == null) {
            return;
        }
        if (amount == null && amoutqty == null) {
            return;
        }
        Detail detail = new Detail();
        detail.setMyorgid(myorgid);
        detail.setInterorgid(interorgid);
        detail.setAccountid(accountid);
        detail.setDatasetid(datasetid);
        detail.setSource(source);
        getDetails().add(detail);

        // 累加
        if (amount != null) {
            detail.setAmount(detail.getAmount().add(amount));
        }

        if (amoutqty != null) {
            detail.setAmountqty(detail.getAmountqty().add(amoutqty));
        }
    }

    public AmountWithDC sumSenderAmount() {
        return sumAmount(OffsetSourceEnum.SENDER);
    }

    public AmountWithDC sumRecvAmount() {
        return sumAmount(OffsetSourceEnum.RECEIVER);
    }

    /**
     * Totals the amounts of rows from the given source, tagging each with its account's direction
     * from getAccountDC and combining them with AmountWithDC.add. It returns null when the source
     * has no rows, unless the rule is unilateral. In that case it returns a zero amount with the
     * direction opposite to the first row from the other source, e.g. a DEBIT account there gives
     * CREDIT 0. If that direction is neither DEBIT nor CREDIT, or no other row exists, null is
     * still returned.
     */
    public AmountWithDC sumAmount(OffsetSourceEnum source) {
        AmountWithDC sumAmount = null;
        if (getDetails() != null) {
            for (Detail detail : getDetails()) {
                if (detail.getSource() == source) {
                    if (sumAmount == null) {
                        sumAmount = new AmountWithDC(AccountDirectionEnum.getEnum(getAccountDC(detail.getAccountid()).intValue()), detail.getAmount());
                    } else {
                        sumAmount = sumAmount.add(new AmountWithDC(AccountDirectionEnum.getEnum(getAccountDC(detail.getAccountid()).intValue()), detail.getAmount()));
                    }
                }
            }
        }
        if (sumAmount == null && getOffsetRule().isUnilateral()) {
            //当金额为空且为单边抵消时，构建一个与已有dc相反方向
            AccountDirectionEnum driection = null;
            for (Detail detail : getDetails()) {
                if (detail.getSource() != source) {
                    driection = AccountDirectionEnum.getEnum(getAccountDC(detail.getAccountid()));
                    break;
                }
            }
            if (driection == AccountDirectionEnum.DEBIT) {
                sumAmount = new AmountWithDC(AccountDirectionEnum.CREDIT, BigDecimal.ZERO);
                return sumAmount;
            }
            if (driection == AccountDirectionEnum.CREDIT) {
                sumAmount = new AmountWithDC(AccountDirectionEnum.DEBIT, BigDecimal.ZERO);
                return sumAmount;
            }

        }
        return sumAmount;
    }

    /**
     * Plain sum of sender quantities, without direction. It is zero, never null, when there are no
     * sender rows.
     */
    public BigDecimal sumSenderAmountQty() {
        BigDecimal sumQty = BigDecimal.ZERO;
        if (getDetails() != null) {
            for (Detail detail : getDetails()) {
                if (OffsetSourceEnum.SENDER == detail.getSource()) {
                    sumQty = sumQty.add(detail.getAmountqty());
                }
            }
        }
        return sumQty;
    }

    /**
     * Receiver counterpart of sumSenderAmountQty, also starting from zero.
     */
    public BigDecimal sumRecvAmountQty() {
        BigDecimal sumQty = BigDecimal.ZERO;
        if (getDetails() != null) {
            for (Detail detail : getDetails()) {
                if (OffsetSourceEnum.RECEIVER == detail.getSource()) {
                    sumQty = sumQty.add(detail.getAmountqty());
                }
            }
        }
        return sumQty;
    }

    /**
     * 检查本方分录和对方抵消分录金额是否平衡
     */
    public boolean checkAmountBalance() {
        // Each side adds its rows' amounts but subtracts those whose account direction index is 6.
        // The entry is balanced when the two side totals sum to zero. Example: a sender row of 100
        // on a non-6 account and a receiver row of 100 on a 6 account give 100 + (-100) = 0, so
        // true. compareTo ignores scale, so 0.00 also counts. A null row list yields false.
        boolean hasDiff = false;
        if (getDetails() != null) {
            BigDecimal senderSum = BigDecimal.ZERO;
            BigDecimal recvSum = BigDecimal.ZERO;
            BigDecimal balance = null;
            for (Detail detail : getDetails()) {
                if (OffsetSourceEnum.SENDER == detail.getSource()) {
                    if (getAccountDC(detail.getAccountid()).intValue() == 6) {
                        senderSum = senderSum.subtract(detail.getAmount());
                    } else {
                        senderSum = senderSum.add(detail.getAmount());
                    }
                } else {
                    if (getAccountDC(detail.getAccountid()).intValue() == 6) {
                        recvSum = recvSum.subtract(detail.getAmount());
                    } else {
                        recvSum = recvSum.add(detail.getAmount());
                    }
                }
            }

            balance = senderSum.add(recvSum);
            return balance.compareTo(BigDecimal.ZERO) == 0;
        }
        return hasDiff;
    }

    /**
     * Closes the gap between sender and receiver totals according to the handling mode.
     * SPECIFYACCOUNT delegates to handleDiffSpecifyAccount. USEBIG raises the smaller side to the
     * larger one. Any other mode lowers the larger side to the smaller one. The difference is
     * added to the first row of the side being changed, once for the amount and once for the
     * quantity.
     */
    public void handleDiff() {
        // Nothing is adjusted without details or without a handling mode. The mode is read
        // through getVarhandle, so one not yet set is loaded from the rule before this check.
        if (getDetails() == null || getDetails().isEmpty() || getVarhandle() == null) {
            return;
        }
        log.info("差异处理:" + getVarhandle());
        if (VarhandleEnum.SPECIFYACCOUNT == getVarhandle()) {
            //指定科目
            handleDiffSpecifyAccount();
        } else {
            AmountWithDC sumSenderAmount = sumSenderAmount();
            AmountWithDC sumRecvAmount = sumRecvAmount();
            BigDecimal sumSenderAmountQty = sumSenderAmountQty();
            BigDecimal sumRecvAmountQty = sumRecvAmountQty();
            BigDecimal diffAmount = BigDecimal.ZERO;
            BigDecimal diffAmountQty = BigDecimal.ZERO;
            boolean diffAmountAddToSender = false;
            boolean diffQtyAddToSender = false;
            // Only getAmount of each total is compared; the direction is not consulted. With
            // USEBIG, sender 80 and receiver 100 give +20 for the sender side. Otherwise, sender
            // 100 and receiver 80 give 80 - 100 = -20 for the sender side, bringing it to 80. If
            // either total is null, the amount difference stays zero.
            if (sumSenderAmount != null && sumRecvAmount != null) {
                if (VarhandleEnum.USEBIG == getVarhandle()) {
                    if (sumSenderAmount.getAmount().compareTo(sumRecvAmount.getAmount()) < 0) {
                        diffAmount = sumRecvAmount.getAmount().subtract(sumSenderAmount.getAmount());
                        diffAmountAddToSender = true;
                    } else {
                        diffAmount = sumSenderAmount.getAmount().subtract(sumRecvAmount.getAmount());
                    }
                } else {
                    if (sumSenderAmount.getAmount().compareTo(sumRecvAmount.getAmount()) > 0) {
                        diffAmount = sumRecvAmount.getAmount().subtract(sumSenderAmount.getAmount());
                        diffAmountAddToSender = true;
                    } else {
                        diffAmount = sumSenderAmount.getAmount().subtract(sumRecvAmount.getAmount());
                    }
                }

            }


            // Quantities follow the same rule. Their sums start at zero, so equal sides give a
            // zero difference that goes to the receiver side.
            if (sumSenderAmountQty != null && sumRecvAmountQty != null) {
                if (VarhandleEnum.USEBIG == getVarhandle()) {
                    if (sumSenderAmountQty.compareTo(sumRecvAmountQty) < 0) {
                        diffAmountQty = sumRecvAmountQty.subtract(sumSenderAmountQty);
                        diffQtyAddToSender = true;
                    } else {
                        diffAmountQty = sumSenderAmountQty.subtract(sumRecvAmountQty);
                    }
                } else {
                    if (sumSenderAmountQty.compareTo(sumRecvAmountQty) > 0) {
                        diffAmountQty = sumRecvAmountQty.subtract(sumSenderAmountQty);
                        diffQtyAddToSender = true;
                    } else {
                        diffAmountQty = sumSenderAmountQty.subtract(sumRecvAmountQty);
                    }
                }
            }


            // A metric id that IDUtils treats as null marks that value as already handled, so it
            // is never adjusted. The loop ends once both values are handled.
            boolean amountHandled = IDUtils.isNull(metricid);
            boolean qtyHandled = IDUtils.isNull(metricqtyid);

            // Each difference is applied to the first row of its target side only. With equal
            // totals the target is the receiver side and zero is added, so nothing changes.
            for (Detail e : getDetails()) {
                if (diffAmountAddToSender && OffsetSourceEnum.SENDER == e.getSource()) {
                    if(!amountHandled){
                        e.setAmount(e.getAmount().add(diffAmount));
                        amountHandled = true;
                    }
                }
                if (diffQtyAddToSender && OffsetSourceEnum.SENDER == e.getSource()) {
                    if(!qtyHandled) {
                        e.setAmountqty(e.getAmountqty().add(diffAmountQty));
                        qtyHandled = true;
                    }
                }

                if (!diffAmountAddToSender && OffsetSourceEnum.RECEIVER == e.getSource()) {
                    if(!amountHandled){
                        e.setAmount(e.getAmount().add(diffAmount));
                        amountHandled = true;
                    }
                }

                if (!diffQtyAddToSender && OffsetSourceEnum.RECEIVER == e.getSource()) {
                    if(!qtyHandled) {
                        e.setAmountqty(e.getAmountqty().add(diffAmountQty));
                        qtyHandled = true;
                    }
                }

                if(amountHandled && qtyHandled){
                    break;
                }
            }
        }

    }

    /**
     * Instead of changing existing rows, appends new rows on the rule's difference account that
     * carry the amount and quantity differences. It totals the rows present at call time, so all
     * regular rows must be added first. It can be called directly or through handleDiff.
     */
    public void handleDiffSpecifyAccount() {
        if (getDetails() == null || getDetails().isEmpty()) {
            return;
        }
        AmountWithDC sumSenderAmount = sumSenderAmount();
        AmountWithDC sumRecvAmount = sumRecvAmount();
        BigDecimal sumSenderAmountQty = sumSenderAmountQty();
        BigDecimal sumRecvAmountQty = sumRecvAmountQty();
        BigDecimal diffAmount = BigDecimal.ZERO;
        BigDecimal diffAmountQty = BigDecimal.ZERO;
        boolean diffAmountAddToSender = false;
        boolean diffQtyAddToSender = false;

        // getVaraccount returns null only when the rule record cannot be loaded, and that case is
        // reported as a missing difference account.
        AccountMember varAccount = getVaraccount();
        if (varAccount == null) {
            // 指定科目未设置
            throw new KDBizException(ResManager.loadKDString("设置错误，未指定差额项科目。", "OffsetExecutor_20", "epm-eb-business"));
        }
        boolean hasAmount = IDUtils.isNotNull(metricid);
        boolean hasQty = IDUtils.isNotNull(metricqtyid);
        if (hasAmount) {
            // If the sender total's direction index equals the difference account's direction, the
            // row goes to the sender side with receiver minus sender. Otherwise it goes to the
            // receiver side with sender minus receiver. Example: a DEBIT sender total of 80, a
            // receiver total of 100 and a DEBIT difference account give a new sender row of 20.
            if (sumSenderAmount.getDirection().getIndex() == getAccountDC(varAccount.getId()).intValue()) {
                diffAmountAddToSender = true;
                diffAmount = sumRecvAmount.getAmount().subtract(sumSenderAmount.getAmount());
            } else {
                diffAmountAddToSender = false;
                diffAmount = sumSenderAmount.getAmount().subtract(sumRecvAmount.getAmount());
            }
        }

        if (hasAmount && !BigDecimal.ZERO.equals(diffAmount)) {
            Detail detail = null;
            if (diffAmountAddToSender) {
                detail = getDetails().stream().filter(d -> d.getSource() == OffsetSourceEnum.SENDER).findFirst().orElse(null);
            } else {
                detail = getDetails().stream().filter(d -> d.getSource() == OffsetSourceEnum.RECEIVER).findFirst().orElse(null);
            }
            // The new row copies the organisation pair of the first row on the chosen side. If
            // that side has no rows, no difference row is added.
            if (detail != null) {
                addDetail(detail.getMyorgid(), detail.getInterorgid(),
                        varAccount.getId(), varAccount.getDatasetId(),
                        diffAmountAddToSender ? OffsetSourceEnum.SENDER : OffsetSourceEnum.RECEIVER,
                        diffAmount, null);
            }

        }

        // Quantity always raises the smaller side, whatever the account directions. Example:
        // sender 5 and receiver 8 add a sender row of 3; sender 8 and receiver 5 add a receiver
        // row of 3.
        if (hasQty && sumSenderAmountQty != null && sumRecvAmountQty != null) {
            if (sumSenderAmountQty.compareTo(sumRecvAmountQty) < 0) {
                diffQtyAddToSender = true;
                diffAmountQty = sumRecvAmountQty.subtract(sumSenderAmountQty);
            } else {
                diffQtyAddToSender = false;
                diffAmountQty = sumSenderAmountQty.subtract(sumRecvAmountQty);
            }
        }

        if (hasQty && !BigDecimal.ZERO.equals(diffAmountQty)) {
            Detail detail = null;
            if (diffQtyAddToSender) {
                detail = getDetails().stream().filter(d -> d.getSource() == OffsetSourceEnum.SENDER).findFirst().orElse(null);
            } else {
                detail = getDetails().stream().filter(d -> d.getSource() == OffsetSourceEnum.RECEIVER).findFirst().orElse(null);
            }
            if (detail != null) {
                addDetail(detail.getMyorgid(), detail.getInterorgid(),
                        varAccount.getId(), varAccount.getDatasetId(),
                        diffQtyAddToSender ? OffsetSourceEnum.SENDER : OffsetSourceEnum.RECEIVER,
                        null, diffAmountQty);
            }
        }

    }

    /**
     * Logs one info line per row with organisations, account, amount and quantity. It calls
     * forEach on the row list, so that list must not be null.
     */
    public void printDetails() {
        getDetails().forEach(e -> {
            log.info("组织ID=" + e.getMyorgid() + "，往来组织ID=" + e.getInterorgid() +
                    "，科目=" + e.getAccountid() + "，金额=" + e.getAmount() + "，数量=" + e.getAmountqty());
        });
    }

    /**
     * True as soon as any sender row exists; hasRecvDetail below is the receiver counterpart.
     */
    public boolean hasSenderDetail(){
        for (Detail d: getDetails()) {
            if(OffsetSourceEnum.SENDER == d.getSource()){
                return true;
            }
        }

        return false;
    }

    public boolean hasRecvDetail(){
        for (Detail d : getDetails()) {
            if (OffsetSourceEnum.RECEIVER == d.getSource()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the first row on the given account regardless of side or organisation. It returns
     * null when nothing matches, the id is null or the list is null.
     */
    public Detail getDetailByAccount(Long accountid){
        if(getDetails() != null && accountid != null){
            for(Detail detail : getDetails()){
                if(accountid.equals(detail.getAccountid())){
                    return detail;
                }
            }
        }
        return null;
    }


    /**
     * One sender or receiver row. The no-argument constructor starts amount and quantity at zero,
     * which the adding methods rely on. The full constructor stores the values as given.
     */
    public static class Detail {
        private Long myorgid; // 组织ID
        private Long interorgid; // 往来组织ID
        private Long accountid; // 科目ID
        private OffsetSourceEnum source; // 源头，本方，对方
        private BigDecimal amount = BigDecimal.ZERO; // 金额
        private BigDecimal amountqty = BigDecimal.ZERO; // 数量
        private Long datasetid;


        public Detail() {

        }

        public Detail(Long myorgid, Long interorgid, Long accountid,
                      OffsetSourceEnum source, BigDecimal amount, BigDecimal amountqty, Long datasetid) {
            this.myorgid = myorgid;
            this.interorgid = interorgid;
            this.accountid = accountid;
            this.source = source;
            this.amount = amount;
            this.amountqty = amountqty;
            this.datasetid = datasetid;
        }

        public Long getMyorgid() {
            return myorgid;
        }

        public void setMyorgid(Long myorgid) {
            this.myorgid = myorgid;
        }

        public Long getInterorgid() {
            return interorgid;
        }

        public void setInterorgid(Long interorgid) {
            this.interorgid = interorgid;
        }

        public Long getAccountid() {
            return accountid;
        }

        public void setAccountid(Long accountid) {
            this.accountid = accountid;
        }

        public OffsetSourceEnum getSource() {
            return source;
        }

        public void setSource(OffsetSourceEnum source) {
            this.source = source;
        }

        public Long getDatasetid() {
            return datasetid;
        }

        public void setDatasetid(Long datasetid) {
            this.datasetid = datasetid;
        }

        public BigDecimal getAmount() {
            return amount;
        }
        
        /**
         * True selects the money amount and false the quantity, so one flag can read either value.
         */
        public BigDecimal getAmount(boolean isMoneyMetric) {
            if (isMoneyMetric) {
            	return amount;
    		} else {
    			return amountqty;
    		}
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getAmountqty() {
            return amountqty;
        }

        public void setAmountqty(BigDecimal amountqty) {
            this.amountqty = amountqty;
        }

        /**
         * Setter counterpart of getAmount(boolean): true writes the amount and false writes the
         * quantity.
         */
        public void setAmount(BigDecimal amount, Boolean isMonyMetric) {
    		if (isMonyMetric) {
    			this.amount = amount;
    		} else {
    			this.amountqty = amount;
    		}
     	}
    }


    public void setAccountDCMap(Map<Long, Integer> accountDCMap) {
        this.accountDCMap = accountDCMap;
    }

    /**
     * Returns the account's direction index from accountDCMap, or else loads drcrdirect for the
     * account member through the business data cache and stores it there. The map is created on
     * first use. An account that cannot be loaded yields the NONE index and is not stored, so each
     * later call for it loads again.
     */
    public Integer getAccountDC(Long accountId) {

        if (accountDCMap != null && accountDCMap.containsKey(accountId)) {
            return accountDCMap.get(accountId);
        }
        if (accountDCMap == null) {
            accountDCMap = new HashMap<>(16);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(accountId,
                SysDimensionEnum.Account.getMemberTreemodel(), "drcrdirect");
        if (dynamicObject != null) {
            int direct = dynamicObject.getInt("drcrdirect");
            accountDCMap.put(accountId, direct);
            return direct;
        } else {
            return AccountDirectionEnum.NONE.getIndex();
        }
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    /**
     * Loads the mode from the rule's varhandle field on first use, but only when a rule id is set,
     * and then keeps it. A value given through setVarhandle takes precedence. If the rule cannot
     * be loaded, null is returned and the next call tries again.
     */
    public VarhandleEnum getVarhandle() {
        if (varhandle == null && IDUtils.isNotNull(offsetruleid)) {
            // 抵消规则
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(offsetruleid,
                    "eb_offsetrule",
                    "varhandle");

            if (dynamicObject != null) {
                this.varhandle = VarhandleEnum.valueOf(dynamicObject.getInt("varhandle"));
            }
        }
        return varhandle;
    }

    public void setVarhandle(VarhandleEnum varhandle) {
        this.varhandle = varhandle;
    }

    /**
     * On first use, builds the difference account from the rule record's varaccount fields,
     * attaching an Account dimension by number and the account's dataset id.
     * handleDiffSpecifyAccount passes that dataset id to the rows it adds. Loading uses
     * offsetruleid, so that id must be set before the first call unless setVaraccount was used.
     */
    public AccountMember getVaraccount() {
        if (varaccount == null) {
            DynamicObject ruleObject = BusinessDataServiceHelper.loadSingleFromCache(offsetruleid,
                    "eb_offsetrule");
            if (ruleObject != null) {
                varaccount = new AccountMember();
                Dimension dimension = new Dimension();
                dimension.setNumber(SysDimensionEnum.Account.getNumber());
                varaccount.setId(ruleObject.getLong("varaccount.id"));
                varaccount.setDimension(dimension);
                varaccount.setNumber(ruleObject.getString("varaccount.number"));
                varaccount.setName(ruleObject.getString("varaccount.name"));
                varaccount.setDirection(ruleObject.getInt("varaccount.drcrdirect"));
                varaccount.setDatasetId(ruleObject.getLong("varaccount.dataset.id"));
            }
        }
        return varaccount;
    }

    public void setVaraccount(AccountMember varaccount) {
        this.varaccount = varaccount;
    }

    /**
     * 单边抵消
     */
    private boolean unilateral = false;

    /**
     * This sets the entry's own flag; sumAmount reads the flag of the OffsetRule instead.
     */
    public void setUnilateral(boolean unilateral) {
        this.unilateral = unilateral;
    }

    public boolean isUnilateral() {
        return unilateral;
    }
}
