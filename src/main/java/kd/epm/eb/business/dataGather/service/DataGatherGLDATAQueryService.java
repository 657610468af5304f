/*
 * Turns a collect scheme's ledger settings into one balance query parameter per usable period and
 * hands them to SyncLoadDataForGlService, which queries and assembles middle-table rows; each
 * stage is logged with the execute and collect scheme numbers. setGlGatherAccountParams writes the
 * account map that setFixParams later copies into every query, so it has to run before
 * getGLDatasAndAssembly to limit the accounts. Period setup is delegated by application number to
 * an EB or BGM helper.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

public class DataGatherGLDATAQueryService {
    private static final Log log = LogFactory.getLog(DataGatherGLDATAQueryService.class);

    /**
     * The holder class is initialized by the JVM on the first getInstance call, which creates the
     * single instance lazily.
     */
    private static class InnerClass {
        private static DataGatherGLDATAQueryService instance = new DataGatherGLDATAQueryService();
    }

    public static DataGatherGLDATAQueryService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLDATAQueryService() {
    }

    /**
     * 根据方案查询核算数据并组装成中间表数据
     */
    public List<DataGatherMiddleTable> getGLDatasAndAssembly(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
                                                             Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        //开始计时
        long beginTime = System.nanoTime();
        doLogWithSchemeInfo(0L, "begin DataGatherGLDATAQueryService_querry GLdata. ", excuteSchemeInfo, collectSchemeInfo);

        // Without shared organizations no query is built and null, not an empty list, is returned,
        // so callers must handle null.
        if (collectSchemeInfo.getMixOrgs() == null || collectSchemeInfo.getMixOrgs().size() == 0) {
            doLogWithSchemeInfo(0L, "no mixOrgs. ", excuteSchemeInfo, collectSchemeInfo);
            return null;
        }

        // This throws KDBizException when the ledger settings hold no positive period id, before
        // any query is sent.
        List<BalanceQueryParam> balanceQueryParams = buildGLQueryParams(collectSchemeInfo.getGlGather());
        doLogWithSchemeInfo(0L, "begin doQueryGLData,balanceQueryParams.size = " + (balanceQueryParams == null ? 0 : balanceQueryParams.size()),
                excuteSchemeInfo, collectSchemeInfo);
        List<DataGatherMiddleTable> returns = SyncLoadDataForGlService.getInstance().
                doQueryGLDataAndAssembly(excuteSchemeInfo, collectSchemeInfo, balanceQueryParams, tableAccounts, param);
        // Passing the start time lets the final log report the time spent on the whole query and
        // assembly.
        doLogWithSchemeInfo(beginTime, "end querry GLdata,GLDatas.size =  " + (returns == null ? 0 : returns.size()), excuteSchemeInfo, collectSchemeInfo);

        return returns;
    }

    /**
     * Each table account is mapped to a null assist group list, so the query covers the account
     * with no assist group filter; null or empty input leaves any existing map untouched,
     * otherwise the previous map is replaced.
     */
    public void setGlGatherAccountParams(DataGatherGL glGatherParam, Set<Long> tableAccounts) {

        if (glGatherParam == null) {
            return;
        }
        if (tableAccounts == null || tableAccounts.size() == 0) {
            return;
        }
        Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<>(tableAccounts.size());
        for (Long tableAccount : tableAccounts) {
            accountAssgrp.put(tableAccount, null);
        }
        glGatherParam.setAccountAssgrp(accountAssgrp);
    }

    public void setGlGatherPeriods(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectionScheme, DataGatherHandCallParam param) {

        // The application number is compared ignoring case, and a number matching neither EB nor
        // BGM sets no periods.
        if (param.getAppNum().equalsIgnoreCase(ApplicationTypeEnum.EB.getAppnum())) {
            DataGatherPeriodsEB.getInstance().setGlGatherPeriods(excuteSchemeInfo, collectionScheme, param);
        }
        if (param.getAppNum().equalsIgnoreCase(ApplicationTypeEnum.BGM.getAppnum())) {
            DataGatherPeriodsBGM.getInstance().setGlGatherPeriods(excuteSchemeInfo, collectionScheme, param);
        }
    }


    /**
     * The log text is the message followed by the execute and collect scheme numbers, each joined
     * with "--".
     */
    private void doLogWithSchemeInfo(long beginTime, String logInfo, DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo) {
        DataGatherCommon.doLogWithTime(beginTime, logInfo + "--" + excuteSchemeInfo.getNumber() + "--" + collectSchemeInfo.getNumber(), log);
    }

    /**
     * 将取数的条件，由会计核算数据表转换为平台取数的条件
     */
    private List<BalanceQueryParam> buildGLQueryParams(DataGatherGL glParams) {
        return buildParamsByPeriods(glParams);
    }

    /**
     * 按期间逐个构建查询参数，期间为0的跳过
     * 没有有效期间时抛出异常
     */
    private List<BalanceQueryParam> buildParamsByPeriods(DataGatherGL glParams) {
        // The check needs only one positive id, while the loop skips only id 0, e.g. periods {0,
        // 5, 7} pass and yield two parameters, for 5 and 7.
        Collection<Long> periods = glParams.getPeriodIds();
        if (!periodIsValiad(periods)) {
            DataGatherCommon.doLogWithTime(0L, "no period to get GLData ", log);
            throw new KDBizException(ResManager.loadKDString("期间没有匹配上。", "DataGatherGLDATAQueryService_0", "epm-eb-business", new Object[0]));
        }
        List<BalanceQueryParam> returns = new ArrayList<>(DataGatherCommon.initSize);

        for (Long period : periods) {
            if (period == 0) {
                continue;
            }
            // A new parameter object is built for each period, so fixed fields are set again on
            // each one and no object is shared between periods.
            BalanceQueryParam param = new BalanceQueryParam();
            setFixParams(param, glParams);
            param.setPeriodId(period);
            returns.add(param);
        }

        return returns;
    }

    private boolean periodIsValiad(Collection<Long> periods) {
        if (periods == null || periods.size() == 0) {
            return false;
        }
        for (Long period : periods) {
            if (period > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据指定的核算数据查询信息，设置固定的参数
     */
    private void setFixParams(BalanceQueryParam param, DataGatherGL glParams) {
        // The account table, organizations, currency and book type are copied unchanged from the
        // ledger settings into each query.
        param.setAccountTableId(glParams.getAccountTableID());
        param.setOrgIds(DataGatherCommon.getGlOrgIds(glParams));
        param.setCurrencyId(glParams.getCurrencyID());
        param.setBookTypeId(glParams.getBookType());

        param.setSubstractPL(true);
        //辅助核算项目赋值 BalanceQueryParam中的
        setAccountAssgrpParams(param, glParams);
        // Org, account and assist group are both selected and grouped on, so each result row holds
        // the four debit and credit amounts, foreign and local, for one organization, account and
        // assist group combination.
        param.addSelector("org");
        param.addSelector("account");
        param.addSelector("assgrp");//这个是辅助核算id
        param.addSelector("debitfor");
        param.addSelector("creditfor");
        param.addSelector("debitlocal");
        param.addSelector("creditlocal");

        param.addGroupBy("org");
        param.addGroupBy("account");
        param.addGroupBy("assgrp");
    }

    /**
     * Copies every account and its assist group list into the query; a null map or null parameter
     * leaves the query without account restrictions.
     */
    private void setAccountAssgrpParams(BalanceQueryParam param, DataGatherGL glParams) {
        if (glParams == null || glParams.getAccountAssgrp() == null) {
            return;
        }
        if (param == null) {
            return;
        }
        Map<Long, List<Map<String, Long>>> accountAssgrps = glParams.getAccountAssgrp();
        for (Map.Entry<Long, List<Map<String, Long>>> accountAssgrp : accountAssgrps.entrySet()) {
            param.setAccountAssgrp(accountAssgrp.getKey(), accountAssgrp.getValue());
        }

    }

}
