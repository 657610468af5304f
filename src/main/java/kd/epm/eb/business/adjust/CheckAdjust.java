/*
 * Checks that budget adjustment lines balance before an adjust or submit action goes ahead. Rows
 * are grouped by a trimmed group number, and within each group the adjustment amounts must add up
 * to zero. In the bgm paths, a group with more than one row must also use a single metric number.
 * The single-form paths (bgmIsAdjust, IsAdjust) throw KDBizException at the first failing group
 * and call CheckAdjustment only after every group passes. The batch paths call CheckAdjustment
 * first and then append their group messages to each bill's errorInfo in the shared
 * DynamicInfoCollection. Groups are held in HashMaps, so the order of group checks, and so which
 * failure is reported first, is not fixed.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

public class CheckAdjust {

    /**
     * Key of the entry collection that both form-model grouping methods read rows from.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * 提交时判断预算模型是否平衡
     * @param dataModel 数据模型
     * @return
     */
    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String dataModelFormType ){
        // 数据校验
        bgmCheckDatas(dataModel, itemClickBar);
        // Reached only when bgmCheckDatas returns without throwing; the boolean result comes
        // entirely from CheckAdjustment.bgmIsAdjustment.
        return CheckAdjustment.bgmIsAdjustment(dataModel, customDimsInfoCache, view, itemClickBar, formType, dataModelFormType);
    }

    /**
     * 数据校验
     * @param dataModel
     * @param itemClickBar
     */
    private static void bgmCheckDatas(IDataModel dataModel, String itemClickBar){
        //通过自定义编码进行分组
        Map<String, List<DynamicObject>> group = bgmgetGroup(dataModel);
        // 取预算期间
        DynamicObjectCollection multperiod = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        // Groups are checked one at a time, and the first failing group throws, so later groups
        // are never examined.
        for (Map.Entry<String, List<DynamicObject>> entry : group.entrySet()) {
            //分组的标识
            String key=entry.getKey();
            //分组的数据
            List<DynamicObject> list = entry.getValue();
            //判断组内的数据度量是否一致
            if (list.size()>1){
                // A single-row group has nothing to compare, so only larger groups get the metric
                // check. The balance check still runs for every group, so a lone row must total
                // zero by itself.
                bgmCheckMetric(list, key, itemClickBar);
            }
            //判断组内数据是否平衡
            bgmCheckSumEqualZero(multperiod, key, list, itemClickBar);
        }
    }

    /**
     * 组内数据度量
     * @param list
     * @param index
     * @return
     */
    private static String bgmBatchCheckMetric(List<DynamicObject> list, String index,String billno) {
        // Returns an empty string when the check passes, which lets the caller join all results
        // without filtering them.
        StringBuilder errorMessageSb = new StringBuilder();
        // Reads the metric field of batch bill rows, not the adjmetric field used on the form
        // model. A set keeps only distinct numbers: metrics A, A, B give {A, B} of size 2, which
        // fails.
        Set<String> metricNumbers = list.stream().map(p -> p.getDynamicObject("metric").getString("number")).collect(Collectors.toSet());
        if (metricNumbers.size() > 1) {
            errorMessageSb.append(ResManager.loadResFormat("第%1组度量不同，不允许提交。", "CheckAdjust_9", "epm-eb-formplugin", new Object[] { index })).append("\r\n");
        }
        return errorMessageSb.toString();
    }

    /**
     * 组内数据度量
     * @param list
     * @param key
     */
    private static void bgmCheckMetric(List<DynamicObject> list, String key, String itemClickBar) {
        // Uses the same distinct-set test as the batch version, but on adjmetric of form rows, and
        // it throws instead of returning text, which aborts the action.
        Set<String> metricNumbers = list.stream().map(p -> p.getDynamicObject("adjmetric").getString("number")).collect(Collectors.toSet());
        if (metricNumbers.size() > 1) {
            // The value from getItemClickType fills the message's first placeholder and the group
            // key fills the second.
            String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
            String Message = ResManager.loadResFormat("%1失败，第%2组度量不同。",
                    "CheckAdjust_18", "epm-eb-formplugin", new Object[] {itemClickType, key });
            throw new KDBizException(Message);
        }
    }

    /**
     * 组内数据是否平衡
     * @param list
     * @param key
     * @return
     */
    private static String bgmBatchCheckSumEqualZero(List<DynamicObject> list, String key,String billno) {
        StringBuilder errorMessageSb = new StringBuilder();
        BigDecimal finalData = BigDecimal.ZERO;
        for (DynamicObject doc:list) {
            // Adds the single adjustdata field of every row in the group.
            finalData =finalData.add(doc.getBigDecimal("adjustdata"));
        }
        // compareTo is used instead of equals so that scale is ignored: 150.00 + (-150) = 0.00
        // counts as balanced.
        if(finalData.compareTo(BigDecimal.ZERO)!=0){
            errorMessageSb.append(ResManager.loadResFormat("第%1组调整金额合计不等于0，不允许提交。", "CheckAdjust_8", "epm-eb-formplugin", new Object[] { key })).append("\r\n");
        }
        return errorMessageSb.toString();
    }

    /**
     * 组内数据是否平衡
     * @param multperiod
     * @param key
     * @param list
     * @param itemClickBar
     */
    private static void bgmCheckSumEqualZero(DynamicObjectCollection multperiod, String key, List<DynamicObject> list, String itemClickBar) {
        // The total covers every period column of every row, so amounts may move between rows and
        // periods as long as the grand total is zero. For example, +100 in period 1 on one row and
        // -100 in period 2 on another row passes.
        BigDecimal finalData = bgmcomparaData(list, multperiod);
        if(finalData.compareTo(BigDecimal.ZERO)!=0){
            String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
            String Message = ResManager.loadResFormat("%1失败。第%2组数据调整不平衡。",
                    "CheckAdjust_17", "epm-eb-formplugin", new Object[] {itemClickType, key });
            throw new KDBizException(Message);
        }
    }

    /**
     * 判断单据是否平衡
     * @param dataModel	数据模型
     * @param customDimsInfoCache	自定义维度数据缓存
     * @param view	页面视图
     * @param itemClickBar	菜单
     * @param formType
     * @return
     */
    public static boolean IsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String dataModelFormType ){
        //通过自定义编码进行分组
        Map<String, List<DynamicObject>> group = getGroup(dataModel);
        // Here the period count comes from multperiod, whereas the bgm path reads budgetperiods.
        // Its size decides how many adjadjustdataN columns are summed.
        DynamicObjectCollection multperiod = (DynamicObjectCollection) dataModel.getValue("multperiod");
        for (Map.Entry<String, List<DynamicObject>> entry : group.entrySet()) {
            //分组的标识
            String key=entry.getKey();
            //分组的数据
            List<DynamicObject> list = entry.getValue();
            //判断组内数据是否平衡
            BigDecimal finalData = comparaData(list, multperiod);
            // Applies the same balance rule as bgmCheckSumEqualZero, written inline. A nonzero
            // group throws before CheckAdjustment.IsAdjustment is reached.
            if(finalData.compareTo(BigDecimal.ZERO)!=0){
                String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                String Message = ResManager.loadResFormat("%1失败。第%2组数据调整不平衡。",
                        "CheckAdjust_17", "epm-eb-formplugin", new Object[] {itemClickType, key });
                throw new KDBizException(Message);
            }
        }
        // Reached only when every group totals zero.
        return CheckAdjustment.IsAdjustment(dataModel, customDimsInfoCache, view, itemClickBar, formType, dataModelFormType);
    }

    /**
     * 字段组内对比（一致）
     * @param list
     * @param multperiod
     */
    private static BigDecimal  bgmcomparaData(List<DynamicObject> list, DynamicObjectCollection multperiod) {
        BigDecimal finalData = BigDecimal.ZERO;
        for (DynamicObject doc:list){
            //对数值进行累加
            for (int i=1;i<=multperiod.size();i++){
                // Column names are 1-based: with three periods, adjadjustdata1, adjadjustdata2 and
                // adjadjustdata3 are added. An empty period collection gives zero, which passes
                // the balance check.
                finalData=finalData.add(doc.getBigDecimal("adjadjustdata"+(i)));
            }
        }
        return finalData;
    }

    /**
     * 字段组内对比（一致）
     * @param list
     * @param multperiod
     */
    private static BigDecimal comparaData(List<DynamicObject> list, DynamicObjectCollection multperiod) {
        BigDecimal finalData=BigDecimal.ZERO;
        for (DynamicObject doc:list){
            //临时存放（根据每期间的调整金额）
            BigDecimal adjadjustdata=BigDecimal.ZERO;
            //对数值进行累加
            for (int i=1;i<=multperiod.size();i++){
                // Builds a per-row subtotal across the period columns before adding it to the
                // group total.
                adjadjustdata=adjadjustdata.add(doc.getBigDecimal("adjadjustdata"+(i)));
            }
            // The result equals bgmcomparaData's result, because exact BigDecimal addition does
            // not depend on order.
            finalData=adjadjustdata.add(finalData);
        }
        return finalData;
    }

    /**
     * 预算调整条目维度分组
     * @param entry 分录
     * @return
     */
    private static String getAdjustEntryKey(DynamicObject entry){
        StringBuilder memberKey = new StringBuilder();
        memberKey.append(entry.getString("entity.number")).append('@');
        memberKey.append(entry.getString("account.number")).append('@');
        if(entry.get("budgetperiod")!=null){
            memberKey.append(entry.getString("budgetperiod.number")).append('@');
        }else if(entry.get("year")!=null&&entry.get("period")!=null){
            memberKey.append(entry.getString("year.number")).append('@');
            memberKey.append(entry.getString("period.number")).append('@');
        }
        if(entry.get("customdim1")!=null){
            memberKey.append(entry.getString("customdim1.number")).append('@');
        }
        if(entry.get("customdim2")!=null){
            memberKey.append(entry.getString("customdim2.number")).append('@');
        }
        if(entry.get("customdim3")!=null){
            memberKey.append(entry.getString("customdim3.number")).append('@');
        }
        if(entry.get("customdim4")!=null){
            memberKey.append(entry.getString("customdim4.number")).append('@');
        }
        if(entry.get("customdim5")!=null){
            memberKey.append(entry.getString("customdim5.number")).append('@');
        }
        if(entry.get("customdim6")!=null){
            memberKey.append(entry.getString("customdim6.number")).append('@');
        }
        return memberKey.toString();
    }

    /**
     * 通过自定义编码把所有数据分组
     * @param dataModel 数据模型
     * @return
     */
    private static Map<String, List<DynamicObject>>  bgmgetGroup(IDataModel dataModel){

        //所有相同组别的分录
        Map<String, List<DynamicObject>> sameGroupMap = new HashMap<>(16);

        //获取分录
        DynamicObjectCollection entryEntitys = dataModel.getEntryEntity(ENTRYENTITY);

        for (DynamicObject entryEntity : entryEntitys) {
            // computeIfAbsent creates a key's list on its first occurrence, and rows keep their
            // entry order within a group. Trimming puts "G1 " and "G1" into the same group.
            List<DynamicObject> currentGroupList = sameGroupMap.computeIfAbsent(entryEntity.getString("adjgroupnum").trim(), v -> new ArrayList<>(10));
            currentGroupList.add(entryEntity);
        }
        return sameGroupMap;
    }
    /**
     * 通过自定义编码把所有数据分组
     * @param dataModel 数据模型
     * @return
     */
    private static Map<String, List<DynamicObject>>  getGroup(IDataModel dataModel){

        //所有相同组别的分录
        Map<String, List<DynamicObject>> sameGroupMap=new HashMap<>(16);

        //获取分录
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);

        for (DynamicObject doc:entryEntity) {
            // Uses the same trim rule as bgmgetGroup. The containsKey branch does by hand what
            // computeIfAbsent does there, so both methods produce identical groups.
            String groupnum = doc.getString("adjgroupnum").trim();
            if(!sameGroupMap.containsKey(groupnum)){
                List<DynamicObject> groupList=new ArrayList<>(16);
                groupList.add(doc);
                sameGroupMap.put(groupnum,groupList);
            }else {
                List<DynamicObject> list = sameGroupMap.get(groupnum);
                list.add(doc);
            }
        }

        return sameGroupMap;
    }

    /**
     * 批量校验预算调整单是否平衡
     * @param bills
     * @param definedDimMap 自定义维度
     * @param billInfos	返回结果
     */
    public static void bgmbatchIsSubmitAdjust(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap, DynamicInfoCollection billInfos) {
        // CheckAdjustment's batch check runs first on the same billInfos. The code below reads the
        // errorInfo values present after it returns and extends them.
        CheckAdjustment.bgmbatchIsSubmitAdjustment(bills, definedDimMap, billInfos);
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();

        //获取校验结果
        for (DynamicInfoCollection.InfoObject info : values) {
            String billNum = (String) info.getValueByPropName("billno");
            String errorInfo = (String) info.getValueByPropName("errorInfo");
            // Only the first errorInfo seen for a bill number seeds that bill's builder; later
            // entries with the same number reuse it.
            if (!billErrMessageMap.containsKey(billNum)) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put(billNum, sb.append(errorInfo));
            }
        }

        //遍历所有的单据
        for (DynamicObject tempBill : bills) {
            //校验结果
            List<String> errorMessageList = new ArrayList<>(16);
            //分录
            DynamicObjectCollection entryRows = tempBill.getDynamicObjectCollection("adjdetailentity");
            //分组编码为键值的数据
            Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
            //分组放数据
            for (DynamicObject entryRow : entryRows) {
                // Batch bills group their adjdetailentity rows by trimmed groupnum, a different
                // field from the adjgroupnum read on the form model.
                String groupNum = entryRow.getString("groupnum").trim();
                groupMap.computeIfAbsent(groupNum, v -> new ArrayList<>(16)).add(entryRow);
            }
            String billno = tempBill.getString("billno");
            //遍历各组数据
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                //分组的标识
                String key=entry.getKey();
                //当前组别的数据
                List<DynamicObject> list = entry.getValue();
                //度量是否一致
                if (list.size()>1){
                    // Passing checks add empty strings, so joining the list yields only failure
                    // lines, each ending in CRLF.
                    errorMessageList.add(bgmBatchCheckMetric(list, key,billno));
                }
                //判断组内数据是否平衡
                errorMessageList.add(bgmBatchCheckSumEqualZero(list, key,billno));
            }
            //校验结果
            for(DynamicInfoCollection.InfoObject in:values){
                if(in.getValueByPropName("billno").equals(billno)){
                    // This lookup cannot miss, because billErrMessageMap was filled from this same
                    // values list and keyed by billno.
                    StringBuilder errorMessageSb=billErrMessageMap.get(billno);
                    String join = StringUtils.join(errorMessageList,"");
                    // Appending to the shared builder keeps the earlier text, so errorInfo becomes
                    // the prior errors followed by this method's group messages.
                    errorMessageSb.append(join);
                    in.setValueByPropName("errorInfo",errorMessageSb.toString());
                }
            }
        }
    }

    /**
     * 批量校验平衡，提交检验使用
     * @param billInfos
     * @param headDimKeys   非单据头公共维度
     * @param customDimInfo 自定义维度
     */
    public static void batchIsSubmitAdjust(DynamicInfoCollection billInfos, List<String> headDimKeys, Map<String, DynamicInfoCollection> customDimInfo) {
        // CheckAdjustment's batch check runs first. Whatever errorInfo each entry holds afterwards
        // becomes the prefix for the group messages added below.
        CheckAdjustment.batchIsSubmitAdjustment(billInfos, headDimKeys, customDimInfo);
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();

        //获取校验结果
        for (DynamicInfoCollection.InfoObject info : values) {
            String billNum = (String) info.getValueByPropName("billno");
            //若失败，将失败的原因合并到errorMessage中
            String errorInfo = (String) info.getValueByPropName("errorInfo");
            if (!billErrMessageMap.containsKey(billNum)) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put(billNum, sb.append(errorInfo));
            }
        }

        //遍历所有的单据
        for (DynamicInfoCollection.InfoObject in:values) {
            //单据编号
            String billNum = (String) in.getValueByPropName("billno");
            //调整明细分录
            List<String> entityDimStrs = (List<String>) in.getValueByPropName("entityDimStrs");
            //分组统计
            Map<String, BigDecimal> groupMap=new HashMap<>(16);
            //按组累加调整金额
            for (int k = 0; k < entityDimStrs.size(); k++) {
                //取一行分录数值
                String entityDimStr = entityDimStrs.get(k);
                //获取()间的数值，数值中用@分割
                String money=entityDimStr.substring(entityDimStr.indexOf("(")+1,entityDimStr.indexOf(")"));
                //@字符出现的个数
                Map<Integer,Integer> moneyMap=new HashMap<>(16);
                //位置
                int p=1;
                //获取@数值出现的位置下表
                for (int i=0;i<money.length();i++){
                    // Values sit inside the first pair of parentheses and are separated by '@'.
                    // moneyMap maps each '@' occurrence number (1-based) to its index. For
                    // "(G1@x@-100@y)", money is "G1@x@-100@y", and the '@' signs are at 2, 4 and
                    // 9.
                    if(money.charAt(i)=='@'){
                       moneyMap.put(p,i);
                       p++;
                    }
                }
                // The group key is the text before the first '@' ("G1" in the example), and the
                // amount is the text between the second and third '@' ("-100"). At least three '@'
                // are required: with fewer, moneyMap.get(3) returns null and unboxing throws
                // NullPointerException. A non-numeric amount makes new BigDecimal throw
                // NumberFormatException.
                if(!groupMap.containsKey(money.substring(0,moneyMap.get(1)))){
                    // The first amount seen for a group key seeds its total; later strings with
                    // the same key are added in the else branch.
                    groupMap.put(money.substring(0,moneyMap.get(1)),new BigDecimal(money.substring(moneyMap.get(2)+1,moneyMap.get(3))));
                }else {
                    BigDecimal s=groupMap.get(money.substring(0,moneyMap.get(1)));
                    groupMap.put(money.substring(0,moneyMap.get(1)),s.add(new BigDecimal(money.substring(moneyMap.get(2)+1,moneyMap.get(3)))));
                }
            }

            //统计每组的数值
            for (Map.Entry<String, BigDecimal> entry : groupMap.entrySet()) {
            //分组的标识
            String key=entry.getKey();
            // Only nonzero totals produce a message, and 0.00 passes because compareTo ignores
            // scale. Entries that share a bill number share one builder, so messages build up
            // across them, and each entry's errorInfo holds all text gathered so far.
            if(entry.getValue().compareTo(BigDecimal.ZERO)!=0){
                //当前单据下的错误信息（如果有的话）
                StringBuilder stringBuilder = billErrMessageMap.get(billNum);
                //错误信息
                String message = ResManager.loadResFormat("第%1组调整金额合计不等于0，不允许提交。", "CheckAdjust_8", "epm-eb-formplugin", new Object[] { key });
                //errorInfo中记录错误情况
                in.setValueByPropName("errorInfo", stringBuilder.append(message).append("\r\n").toString());
                }
            }
        }
    }

}
