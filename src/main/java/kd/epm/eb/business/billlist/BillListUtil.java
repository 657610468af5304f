/*
 * Checks whether registered bill fields are referenced by control process schemes, dimension
 * matching rules and write-off schemes, and turns those flags into warning texts. It also builds a
 * tree of enabled bill-structure records. When no such record exists, it first seeds them from a
 * bundled JSON resource, under a distributed lock and a single transaction. checkFieldRef fills a
 * DynamicInfoCollection that getRefedInfo reads, and getUserBillTree calls presetField before
 * building when the structure table is empty. Seeding walks the JSON level by level (root, cloud,
 * application, bill) and registers each bill's fields from the form's runtime metadata.
 */
package kd.epm.eb.business.billlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.io.IOUtils;

/**
 * Holds no instance state; the instance methods (reference check, message building, tree building,
 * single-node lookup) and the static helpers share only the two static fields below.
 */
public class BillListUtil {
    /**
     * Wait time in milliseconds handed to DLock.tryLock in presetField; 600000 ms is ten minutes.
     */
    private static final long MAX_LOCK_TIME = 600000;

    /**
     * Field-type codes mapped to localized captions, filled once when the class initializes.
     * Insertion order matters: addFieldObject walks it to number the display groups, so a bill
     * whose JSON has only ACCOUNT and PERIOD gets sequence 1 for ACCOUNT and 2 for PERIOD. The
     * keys are also stored as the field "type".
     */
    private static Map<String,String> fieldMap = new LinkedHashMap<String,String>(){{
        put("ORG",ResManager.loadKDString("组织","BillListUtil_0", "epm-eb-formplugin", new Object[0]));
        put("ACCOUNT", ResManager.loadKDString("科目","BillListUtil_1", "epm-eb-formplugin", new Object[0]));
        put("ASSIST", ResManager.loadKDString("业务维度","BillListUtil_2", "epm-eb-formplugin", new Object[0]));
        put("PERIOD", ResManager.loadKDString("财年期间","BillListUtil_3", "epm-eb-formplugin", new Object[0]));
        put("CURRENCY", ResManager.loadKDString("币种","BillListUtil_4", "epm-eb-formplugin", new Object[0]));
        put("CONTROLVALUE", ResManager.loadKDString("控制值","BillListUtil_5", "epm-eb-formplugin", new Object[0]));
        put("TAKEOPERATION", ResManager.loadKDString("占用","BillListUtil_6", "epm-eb-formplugin", new Object[0]));
        put("RUNOPERATION", ResManager.loadKDString("执行","BillListUtil_7", "epm-eb-formplugin", new Object[0]));
        put("RETURNOPERATION", ResManager.loadKDString("返还","BillListUtil_8", "epm-eb-formplugin", new Object[0]));
        put("CLEAROPERATION", ResManager.loadKDString("删除","BillListUtil_9", "epm-eb-formplugin", new Object[0]));
    }};

    /**
     *  引用校验
     *  @param ids 需要查询的字段ID集合
     *  @param billId 字段所在单据ID
     *  @param appId 字段所在业务系统ID
     *  @return 字段数据集，含各字段的引用标记
     */
    public DynamicInfoCollection checkFieldRef(List<Long> ids, Long billId, Long appId) {
        // Starts every requested field as unreferenced (refed_no true, the other three flags
        // false). Three passes then flip flags: control process schemes set refed_cp, dimension
        // matching rules set refed_dmr, and write-off schemes set refed_wo. Each hit also clears
        // refed_no.
        QFBuilder qb = new QFBuilder();
        String refedDmr = "refed_dmr";
        String refedCp = "refed_cp";
        String refedNo = "refed_no";
        String writeoffSch="refed_wo";
        String queryfield="number";
        // Column order here must match the Object[] added for each field below, because addInfo is
        // positional.
        DynamicInfoCollection fieldInfo = new DynamicInfoCollection(ResManager.loadKDString( "字段的信息", "BillListUtil_10", "epm-eb-business", new Object[0] ),
                new String[]{"type", queryfield, "id", "name",refedDmr,refedCp,refedNo, writeoffSch});
        // Null or empty ids skip every query and return the collection with columns but no rows.
        if(ids !=null && !ids.isEmpty()) {
            qb.add("id", "in", ids.toArray());
            DynamicObjectCollection fields = QueryServiceHelper
                    .query("eb_bgcontrolbizreg", "isprefab,id,number,name,type", qb.toArrays());
            // None of the ids exist in eb_bgcontrolbizreg, so there is nothing to flag and the
            // scheme queries are skipped.
            if(fields.isEmpty()){return fieldInfo;}
            for(DynamicObject field:fields){
                String number = field.getString(queryfield);
                String id = field.getString("id");
                String name = field.getString("name");
                fieldInfo.addInfo(new Object[]{field.getString("type"), number, id, name, false,false,true,false});
            }

            //控制过程方案
            qb = new QFBuilder();
            StringBuilder sb = new StringBuilder();
            qb.add("entryentity.bill", "=", billId);
            String processOperateFields="entryentity.takeoperation,entryentity.takevalue,entryentity.runoperation,entryentity.runvalue," +
                    "entryentity.returnoperation,entryentity.clearoperation,entryentity.serqfilter";
            // Filters on the entry's bill, so each returned row is one scheme entry that belongs
            // to billId, with the entry columns flattened into its own keys.
            DynamicObjectCollection processSettings = QueryServiceHelper.query("eb_bgcontrolprocess", "number,"+ processOperateFields, qb.toArrays());
            // The values are field numbers, not ids, because process entries store numbers in
            // their operation and value cells.
            List<Object> controlValueLists = fieldInfo.getValOfAllPropByAnotherProp(queryfield, "type", BillFieldTypeEmum.CONTROLVALUE.getNumber());
            List<Object> regsitfieldLists = fieldInfo.getValOfAllPropByAnotherProp(queryfield, "type", BillFieldTypeEmum.REGSITFIELD.getNumber());
            // Numbers of the fields whose type is one of the four operation kinds (take, run,
            // return, clear).
            List<Object> operationFieldLists=fieldInfo.getValues().stream().filter(k -> k.getValueByPropName("type")!=null
                    && Arrays.asList(new String[]{BillFieldTypeEmum.TAKEOPERATION.getNumber(),BillFieldTypeEmum.RUNOPERATION.getNumber()
                    ,BillFieldTypeEmum.RETURNOPERATION.getNumber(),BillFieldTypeEmum.CLEAROPERATION.getNumber()}).contains(k.getValueByPropName("type").toString()))
                    .map(k -> k.getValueByPropName("number")).collect(Collectors.toList());
            DynamicInfoCollection.InfoObject info = null;
            for(DynamicObject setting:processSettings){
                // The operation and value cells only matter when some control-value or operation
                // field was requested; the serqfilter check below runs regardless.
                if(!controlValueLists.isEmpty() || !operationFieldLists.isEmpty()){
                for(String key : processOperateFields.split(",")){
                    // Full-width commas become ASCII commas and spaces are removed, so "amt， tax"
                    // becomes "amt,tax". A null cell becomes the marker "checkedfield" and is not
                    // scanned.
                    String operateVal = Optional.ofNullable(setting.getString(key)).map(k -> k.replaceAll("，", ",").replaceAll(" ", ""))
                            .orElse("checkedfield");
                    // The whole cell text is appended when one of its comma-separated tokens
                    // equals a requested control-value or operation number. For example, runvalue
                    // "amt,tax" with control value "amt" appends ",amt,tax", and the later lookup
                    // flags every token that is a requested number.
                    if (!"checkedfield".equals(operateVal) &&
                            controlValueLists.stream().anyMatch(
                                    e -> Arrays.stream(operateVal.split(",")).collect(Collectors.toList()).contains(e.toString())) ||
                            (operationFieldLists.stream().anyMatch(k->Arrays.stream(operateVal.split(",")).collect(Collectors.toList())
                                    .contains(k.toString())))) {
                    sb.append(",");
                    sb.append(operateVal);
                }
           }
        }
                // A registered field counts as referenced when a filter row's field name equals
                // its number or starts with number plus ".". For example, number "dept" matches
                // rows on "dept" and on "dept.name".
                if ( !StringUtils.isEmpty(setting.getString("entryentity.serqfilter"))  ) {
                    if(!regsitfieldLists.isEmpty()) {
                        FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(setting.getString("entryentity.serqfilter"), FlexBDValueCondition.class);
                        if(flexBDValueCondition!=null && flexBDValueCondition.getFilterCondition()!=null){
                            List<SimpleFilterRow> filterRow =flexBDValueCondition.getFilterCondition().getFilterRow();
                            if(!filterRow.isEmpty()){
                                for (SimpleFilterRow sfr : filterRow) {
                                    for (Object fieldNum : regsitfieldLists) {
                                        if (fieldNum == null) {
                                            continue;
                                        }
                                        String fn = fieldNum.toString();
                                        if ((StringUtils.isNotEmpty(sfr.getFieldName()) && sfr.getFieldName().startsWith(fn + "."))
                                                || fn.equals(sfr.getFieldName())) {
                                            sb.append(",").append(fn);
                                        }
                                    }
                                }
                            }
                        }
                }
            }
            }
            // Tokens that match no requested number return null from getInfoByOneProp and are
            // skipped. Matching fields get refed_cp true and lose refed_no and refed_wo.
            if(sb.length()!=0){
                for(String fieldVal : sb.toString().split(",")){
                    info = fieldInfo.getInfoByOneProp(queryfield, fieldVal);
                    if(info!=null){
                        info.setValueByPropName(refedCp, true);
                        info.setValueByPropName(refedNo, false);
                        info.setValueByPropName(writeoffSch, false);
                    }
                }
            }

            //维度匹配规则
            sb = new StringBuilder();
            qb = new QFBuilder();
            qb.add("bill", "=", billId);
            // Every column except the last holds a field id. The last, the value-field entry,
            // holds a field number; that is why the lookup below switches the key column.
            String checkFieldKeys = "cardentity.entityfield,cardentity.accountfield,cardentity.yearfield,"
                    +"cardentity.currencyfield,cardentity.userdefined1field,cardentity.changetypefield,cardentity.userdefined2field,cardentity.userdefined3field,"
                    +"cardentity.userdefined4field,cardentity.userdefined5field,cardentity.userdefined6field,cardentity.entityfieldext,"
                    +"cardentity.accountfieldext,cardentity.currencyfieldext,cardentity.userdefined1fieldext,cardentity.userdefined2fieldext,"
                    +"cardentity.userdefined3fieldext,cardentity.userdefined4fieldext,cardentity.userdefined5fieldext,cardentity.userdefined6fieldext," +
                    "cardentity.changetypefieldext," +
                    "cardentity.serqfilter,cardentity.valuefieldentry.valuefield";
            DynamicObjectCollection dimMapRules = QueryServiceHelper
                    .query("eb_adddimmaterule", checkFieldKeys+",isdynamicvalue"
                        , qb.toArrays());

            // Mixes ids of the dimension-type fields with numbers of the control-value fields, so
            // a single contains check covers both kinds of rule column. Both are Strings, from
            // getString above, so they compare with getString results.
            List<Object> fieldIds = fieldInfo.getValues().stream().filter(k -> k.getValueByPropName("type")!=null
                    && Arrays.asList(new String[]{BillFieldTypeEmum.ORG.getNumber(),
                            BillFieldTypeEmum.ACCOUNT.getNumber(), BillFieldTypeEmum.PERIOD.getNumber(),
                            BillFieldTypeEmum.CURRENCY.getNumber(), BillFieldTypeEmum.ASSIST.getNumber()})
                    .contains(k.getValueByPropName("type").toString())).map(k -> k.getValueByPropName("id"))
                    .collect(Collectors.toList());
            //控制值
            fieldIds.addAll(fieldInfo.getValues().stream().filter(k -> k.getValueByPropName("type")!=null &&
                            BillFieldTypeEmum.CONTROLVALUE.getNumber().equals(k.getValueByPropName("type").toString()))
                    .map(k -> k.getValueByPropName("number")).collect(Collectors.toList()));
            for(DynamicObject dmr : dimMapRules){
                boolean isDyn = dmr.getBoolean("isdynamicvalue");
                for(String checkFieldK : checkFieldKeys.split(",")){
                    String fieldVal = dmr.getString(checkFieldK);
                    if(fieldVal!=null && fieldIds.contains(fieldVal)){
                        // A value-field cell is looked up by number and every other cell by id,
                        // matching what each column stores.
                        info = "cardentity.valuefieldentry.valuefield".equals(checkFieldK)
                                ?fieldInfo.getInfoByOneProp("number", fieldVal)
                                :fieldInfo.getInfoByOneProp("id", fieldVal);
                        // A value-field reference counts only when the rule's isdynamicvalue is
                        // true; a match in any other column always counts.
                        if(("cardentity.valuefieldentry.valuefield".equals(checkFieldK)?isDyn:true)  && info!=null){
                            info.setValueByPropName(refedDmr, true);
                            info.setValueByPropName(refedNo, false);
                            info.setValueByPropName(writeoffSch, false);
                        }
                    }
                }
                // Only filters that look like JSON objects are parsed. A first "model." is removed
                // from the registered number before matching, so "model.dept" matches a row on
                // "dept.code", while the unstripped number is recorded for the lookup.
                String serqfilter = dmr.getString("cardentity.serqfilter");
                if (StringUtils.isNotEmpty(serqfilter) &&  serqfilter.startsWith("{")) {
                    FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(serqfilter, FlexBDValueCondition.class);
                    if(flexBDValueCondition!=null && flexBDValueCondition.getFilterCondition()!=null) {
                        List<SimpleFilterRow> filterRow = flexBDValueCondition.getFilterCondition().getFilterRow();
                        if(!filterRow.isEmpty()){
                            for (SimpleFilterRow sfr : filterRow) {
                                for (Object fieldNum : regsitfieldLists) {
                                    String fn = fieldNum.toString();
                                    if (fn.indexOf("model.") != -1) {
                                        fn = fn.replaceFirst("model.", "");
                                    }
                                    if ((StringUtils.isNotEmpty(sfr.getFieldName()) && sfr.getFieldName().startsWith(fn + "."))
                                            || fn.equals(sfr.getFieldName())) {
                                        sb.append(",");
                                        sb.append(fieldNum);
                                    }
                                }
                            }
                        }
                    }
                }
                // sb is not cleared between rules, so each rule marks everything gathered by
                // earlier rules again. The flags end up the same as marking once at the end.
                if(sb.length()!=0){
                    for(String f : sb.toString().split(",")){
                        info = fieldInfo.getInfoByOneProp(queryfield, f);
                        if(info!=null){
                            info.setValueByPropName(refedDmr, true);
                            info.setValueByPropName(refedNo, false);
                            info.setValueByPropName(writeoffSch, false);
                        }
                    }
                }
            }
            // Pass three runs only when write-off fields were requested, and it compares by id.
            List<Object> writeofffieldLists = fieldInfo.getValOfAllPropByAnotherProp("id", "type",
                    BillFieldTypeEmum.WRITEOFFFIELD.getNumber());
           if(!writeofffieldLists.isEmpty()){
                qb = new QFBuilder();
                // Rows are kept when the scheme's bill is billId, or when a write-off source bill
                // entry id is one of the requested ids.
                qb.and("bill", "=", billId);
               qb.or("writeoffinfo.writeoffsourcebillentry.id", "in", ids);
               String checkWriteoffKeys = "writeoffinfo.writeoffsourcebill,writeoffinfo.writeoffentry,writeoffinfo.writeoffvalue," +
                        "writeoffinfo.writeoffsourcebillentry";
               DynamicObjectCollection writeoffsche = QueryServiceHelper
                        .query("eb_writeoffscheme_pro", checkWriteoffKeys, qb.toArrays());
               String fieldVal2 = null;
               for(DynamicObject dmr : writeoffsche){
                   for(String checkFieldK : checkWriteoffKeys.split(",")){
                       fieldVal2=dmr.getString(checkFieldK);
                       // A hit in any of the four write-off columns sets refed_wo and clears
                       // refed_dmr and refed_no. A field found in both a dimension rule and a
                       // write-off scheme therefore ends up reported only as write-off; refed_cp
                       // is left as it was.
                       if(fieldVal2!=null&&writeofffieldLists.contains(fieldVal2)){
                           info =   fieldInfo.getInfoByOneProp("id", fieldVal2);
                           if(info!=null){
                               info.setValueByPropName(refedDmr, false);
                               info.setValueByPropName(refedNo, false);
                               info.setValueByPropName(writeoffSch, true);
                           }
                       }
                   }
               }
           }
        }
        // Flags are read by getRefedInfo; each row keeps its name, which becomes the text in the
        // messages.
        return fieldInfo;
    }

    /**
     *  结果处理
     *  @return 引用提示信息
     */
    public List<String> getRefedInfo(DynamicInfoCollection checkResult) {
        // Names of fields whose refed_dmr or refed_wo is true. Control-process hits are fetched as
        // whole rows too, so their type can be inspected.
        List<Object> refedDmr = checkResult.getAllValOfOnePropByAnotherProp("name", "refed_dmr", true);
        List<DynamicInfoCollection.InfoObject> refedCpInfo = checkResult.getAllInfoByOneProp("refed_cp", true);
        List<Object> refed_wo = checkResult.getAllValOfOnePropByAnotherProp("name", "refed_wo", true);
        // Messages are added in a fixed order (dimension rule, control process, write-off), and a
        // category with no hits adds nothing, so the list may be empty.
        List<String> warnInfos = new ArrayList(16);
        if (!refedDmr.isEmpty()) {
            warnInfos.add(ResManager.loadResFormat("字段“%1”在维度匹配规则中被引用。", "BillListUtil_11", "epm-eb-business",
                    new Object[]{String.join("，", refedDmr.toArray(new String[1]))}));
        }
        if (!refedCpInfo.isEmpty()) {
            List<Object> refedCp = checkResult.getAllValOfOnePropByAnotherProp("name", "refed_cp", true);
            // The wording is chosen from the type of the first control-process hit only. If that
            // one is an operation, every name in the list is reported as an operation, even when
            // it is mixed with ordinary fields.
            String type= (String) refedCpInfo.get(0).getValueByPropName("type");
            if(Arrays.asList(new String[]{BillFieldTypeEmum.TAKEOPERATION.getNumber(),BillFieldTypeEmum.RUNOPERATION.getNumber()
                    ,BillFieldTypeEmum.RETURNOPERATION.getNumber(),BillFieldTypeEmum.CLEAROPERATION.getNumber()}).contains(type)){
                warnInfos.add(ResManager.loadResFormat("操作“%1”在控制过程方案中被引用", "BillListUtil_35", "epm-eb-business",
                        new Object[]{String.join("，", refedCp.toArray(new String[1]))}));
            }
            else{
                warnInfos.add(ResManager.loadResFormat("字段“%1”在控制过程方案中被引用。", "BillListUtil_12", "epm-eb-business",
                        new Object[]{String.join("，", refedCp.toArray(new String[1]))}));
            }
        }
        if (!refed_wo.isEmpty()) {
            warnInfos.add(ResManager.loadResFormat("字段“%1”已被冲销方案引用。", "BillListUtil_13", "epm-eb-business",
                    new Object[]{String.join("，", refed_wo.toArray(new String[1]))}));
        }
        return warnInfos;
    }

    /**
     * Depth-first, pre-order search. The current node is tested before its children, and children
     * are tried in list order, so the first BILL-type node found wins. Returns null when the
     * subtree has none.
     */
    public static TreeNode getFirstBillNode(TreeNode currentNode) {
        TreeNode node = null;
        String billTreeType = getNodeData41Key("billType", currentNode);
        if(!BgBillTreeTypeEnum.BILL.getNumber().equals(billTreeType)){
            List<TreeNode> childs = currentNode.getChildren();
            if(childs!=null && !childs.isEmpty()){
                for(TreeNode child : childs){
                    node = getFirstBillNode(child);
                    if(node!=null){
                        break;
                    }
                }
            }
        }
        else{
            node = currentNode;
        }
        return node;
    }

    /**
     * Expects the node's data to be a Map of Strings, as the builders in this class set it. A node
     * without data yields null.
     */
    public static String getNodeData41Key(String key, TreeNode node){
        String value = null;
        Map<String,String> data = (Map<String,String> )node.getData();
        if(data!=null){
            value=data.get(key);
        }
        return value;
    }

    /**
     * 建立用户树节点
     */
    public TreeNode getUserBillTree() {
        // An empty result means nothing enabled exists yet. presetField seeds the tables and the
        // query is run again, so a first-time caller still gets a populated tree.
        DynamicObjectCollection dynamicObjects1 = queryNodeBySys(null);
        if(dynamicObjects1 == null ||dynamicObjects1.isEmpty() ){
            BillListUtil.presetField();
            dynamicObjects1 = queryNodeBySys(null);
        }
        // Synthetic root with id "0" and billType "god"; it is never a BILL node, so
        // getFirstBillNode always descends past it.
        TreeNode rootNode = new TreeNode(null,"0","root");
        Map<String,String> rootData = new HashMap<>(16);
        rootData.put("billType", "god");
        rootNode.setData(rootData);
        HashMap<String, TreeNode> nodeMap = new HashMap(16);
        nodeMap.put("0", rootNode);
        // 建立每个节点
        for (DynamicObject node : dynamicObjects1) {
            String parentId = node.getString("parent");

            if (parentId != null && !"0".equals(parentId)) {
                TreeNode childNode = getChildNode(node);
                nodeMap.put(node.getString("id"), childNode);
            } else {
                TreeNode leftNode = getLeftNode(node);
                nodeMap.put(node.getString("id"), leftNode);
            }
        }
        // 将每个节点挂到父节点上面
        for (DynamicObject childNode : dynamicObjects1) {
            String parentId1 = childNode.getString("parent");
            if (parentId1 != null && nodeMap.containsKey(parentId1)) {
                TreeNode node = nodeMap.get(childNode.getString("id"));
                TreeNode parentNode = nodeMap.get(parentId1);
                List<TreeNode> children = parentNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>(16);
                    children.add(node);
                    parentNode.setChildren(children);
                } else {
                    children.add(node);
                }
            }
        }

        return rootNode;
    }

    /**
     * Always limited to enabled records (enable "1"); a null isFromOuter applies no filter on that
     * column. Ordered by id.
     */
    public static DynamicObjectCollection queryNodeBySys(Boolean isFromOuter) {
        QFBuilder qb = new QFBuilder();
        qb.add("enable", "=", "1");
        if(isFromOuter !=null){
            qb.add("isfromouter", "=", isFromOuter);
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_structofbill",
                "id,name,number,parent,fieldtable,level,isfromouter,isleaf,billtype",
                qb.toArrays(), "id");
        return dynamicObjects;
    }

    /**
     * Single-record lookup by primary key, returning the structure columns including fieldtable
     * and billtype.
     */
    public DynamicObject queryFieldTableByID(Long selectedNodeId){
        QFilter qFilter=new QFilter("id","=",selectedNodeId);

        DynamicObject dynamicObjects = QueryServiceHelper.queryOne("eb_structofbill",
                "id,name,number,parent,level,fieldtable,billtype",
                new QFilter[]{qFilter});
        return dynamicObjects;
    }
    /**
     * 建立业务单据树子节点
     */
    private TreeNode getChildNode(DynamicObject dynamicObjects) {

        // Node data carries name, number, id, isFromOuter and billType, with "isNew" set to "1".
        // fieldtable is added only when non-empty, so callers must treat a missing key as no
        // table.
        TreeNode node = new TreeNode();
        node.setId(dynamicObjects.getString("id"));
        node.setText(dynamicObjects.getString("name"));
        String parent = dynamicObjects.getString("parent");
        node.setParentid(parent);
        Map<String,String> data = new HashMap<>(16);
        data.put("isNew", "1");
        data.put("name", dynamicObjects.getString("name"));
        data.put("number", dynamicObjects.getString("number"));
        data.put("id", dynamicObjects.getString("id"));
        data.put("isFromOuter", dynamicObjects.getString("isfromouter"));
        data.put("billType",dynamicObjects.getString("billtype"));
        String fieldtable = dynamicObjects.getString("fieldtable");
        if (StringUtils.isNotEmpty(fieldtable)) {
            data.put("fieldtable", fieldtable);
        }
        node.setData(data);
        return node;
    }

    /**
     * 建立根节点
     */
    private TreeNode getLeftNode(DynamicObject dynamicObjects) {
        // Same data keys as getChildNode, but with no parent id and never a fieldtable.
        TreeNode rootleft = new TreeNode();
        rootleft.setId(dynamicObjects.getString("id"));
        rootleft.setText(dynamicObjects.getString("name"));
        Map<String,String> data = new HashMap<>(16);
        data.put("isNew", "1");
        data.put("name", dynamicObjects.getString("name"));
        data.put("number", dynamicObjects.getString("number"));
        data.put("id", dynamicObjects.getString("id"));
        data.put("billType",dynamicObjects.getString("billtype"));
        data.put("isFromOuter", dynamicObjects.getString("isfromouter"));
        rootleft.setData(data);
        return rootleft;
    }

    /**
     * 预置字段
     */
    public static void presetField() {
        // The lock name is shared by every caller, so only one process seeds at a time. The
        // try-with-resources closes the lock handle even when tryLock fails.
        try (DLock lock = DLock.create("fi/eb/bill/fieldpreset")) {
            //获取锁，设置锁的超时时间为600000ms；
            boolean hasLock = lock.tryLock(MAX_LOCK_TIME);
            if (hasLock) {
                try {
                    // Re-checked after the lock is taken, so a caller that waited while another
                    // one seeded returns without inserting duplicates.
                    DynamicObjectCollection dynamicObjects = queryNodeBySys(null);
                    if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                        return;
                    }
                    // The JSON's top-level "root" array starts the level walk in addToList.
                    String resources = getStringFromResources("billandfield/billper.json");
                    JSONObject jsonObject = JSONObject.parseObject(resources);
                    List<DynamicObject> structOfBillOjbect = new ArrayList<>(16);
                    List<DynamicObject> fieldObject = new ArrayList<>(16);
                    List<DynamicObject> fieldShowObject = new ArrayList<>(16);
                    addToList(jsonObject, structOfBillOjbect, fieldObject, fieldShowObject);
                    // All three saves share one transaction. Any exception marks it for rollback
                    // and is rethrown, so a partial seed is not committed and the caller sees the
                    // failure.
                    try (TXHandle tx = TX.required("fi/eb/bill/fieldpreset") ) {
                        try {
                            SaveServiceHelper.save(structOfBillOjbect.toArray(new DynamicObject[structOfBillOjbect.size()]));
                            SaveServiceHelper.save(fieldObject.toArray(new DynamicObject[fieldObject.size()]));
                            SaveServiceHelper.save(fieldShowObject.toArray(new DynamicObject[fieldShowObject.size()]));
                        } catch(Exception e2 ) {
                            //事务标记为回滚；
                            tx.markRollback();
                            throw e2;
                        }
                    }
                }finally {
                    //释放锁；
                    lock.unlock();
                }
                // A caller that held the lock returns here and skips the contention error below.
                return;
            }
            // Only reached when tryLock timed out.
            throw new KDBizException(ResManager.loadKDString( "事务互斥：当前有其他用户正在处理数据，请稍后再试。", "BillListUtil_14", "epm-eb-business", new Object[0] ));
        }
    }

    /**
     * Reads a classpath resource fully as UTF-8. An IOException while reading becomes a
     * KDBizException, and errors on close are ignored.
     */
    public static String getStringFromResources(String path) {
        InputStream in = null;
        String result;
        try {
            in = BillListUtil.class.getClassLoader().getResourceAsStream(path);
            result = IOUtils.toString(in, "UTF-8");
        } catch (IOException ex) {
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "BillListUtil_15", "epm-eb-business", new Object[0]));
        }finally {
            if(in != null)
                try {
                    in.close();
                }catch(IOException e){}
        }
        return result;
    }

    /**
     * Entry point of the recursion: reads the "root" array, and top-level rows get no parent.
     */
    private static void addToList(JSONObject jsonObject, List<DynamicObject> structOfBillOjbect, List<DynamicObject> fieldObject, List<DynamicObject> fieldShowObject) {
        addStructOfBillOjbect(jsonObject, "root", null, structOfBillOjbect, fieldObject, fieldShowObject);
    }

    /**
     * Returns quietly when the level key is absent. Otherwise each element of jsonObject[billtype]
     * becomes an eb_structofbill row, and the walk recurses into that element with the next level
     * key and this row's id as parent. At "bill" level there is no next key, so fields are
     * registered instead, with the application row id as bizSysid and the bill row id as
     * bizUnitid. Expected shape:
     * {"root":[{"cloud":[{"application":[{"bill":[{"number":...,"ORG":[...]}]}]}]}]}.
     */
    private static void addStructOfBillOjbect(JSONObject jsonObject, String billtype, Object parentid, List<DynamicObject> structOfBillOjbect, List<DynamicObject> fieldObject, List<DynamicObject> fieldShowObject) {
        if (jsonObject == null || StringUtils.isEmpty(billtype) || structOfBillOjbect == null || fieldObject == null || fieldShowObject == null || jsonObject.get(billtype) == null) {
            return;
        }
        JSONArray rootArray = jsonObject.getJSONArray(billtype);
        for (Object o : rootArray) {
            JSONObject jsonObject1 = (JSONObject) o;
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("eb_structofbill");
            createStructOfBill(jsonObject1, root, parentid, billtype);
            structOfBillOjbect.add(root);
            String billTypeAfter = getBillTypeAfter(billtype);
            if (StringUtils.isEmpty(billTypeAfter)) {
                addFieldObject(jsonObject1, parentid, root.get("id"), root.getString("fieldtable"), fieldObject, fieldShowObject);
                continue;
            }
            addStructOfBillOjbect(jsonObject1, billTypeAfter, root.get("id"), structOfBillOjbect, fieldObject, fieldShowObject);
        }
    }

    /**
     * Builds a number-to-caption map from the bill entity's properties and form operations. Then,
     * for each field type in fieldMap that the bill's JSON lists, it creates one eb_conbizregdata
     * group row, plus one eb_bgcontrolbizreg row per listed number. Numbers that are null or have
     * no caption are skipped.
     */
    private static void addFieldObject(JSONObject jsonObject, Object bizSysid, Object bizUnitid, String fieldtable, List<DynamicObject> fieldObject, List<DynamicObject> fieldShowObject) {
        Map<String, String> map = new HashMap(16);
        Set<String> set = new HashSet(16);

        // fieldtable is the bill row's number, set in createStructOfBill; it is the entity number
        // used for both metadata lookups.
        MainEntityType dType = MetadataServiceHelper.getDataEntityType(fieldtable);
        DataEntityPropertyCollection properties = dType.getProperties();

        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(dType.getName(), MetaCategory.Form), MetaCategory.Entity);

        MainEntity rootEntity = entityMeta.getRootEntity();
        List<Operation> operations = rootEntity.getOperations();

        // Properties are mapped before operations, so an operation whose key equals a property
        // name overwrites that caption.
        addToMap(map, set, properties, null, null);
        operations.forEach(op -> map.put(op.getKey(), op.getName().getLocaleValue()));
        int i = 1;
        // i counts only the types present in the JSON, so group sequence numbers have no gaps.
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            if (jsonObject.get(entry.getKey()) != null) {
                JSONArray array = jsonObject.getJSONArray(entry.getKey());
                DynamicObject showfield = BusinessDataServiceHelper.newDynamicObject("eb_conbizregdata");
                showfield.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
                showfield.set("fielddimension", entry.getValue());
                showfield.set("bill", bizUnitid);
                showfield.set("fieldtable", fieldtable);
                showfield.set("sequence", Integer.valueOf(i++));
                DynamicObjectCollection entity = showfield.getDynamicObjectCollection("entryentity");
                int j = 1;
                for (Object o : array) {
                    String number = (String) o;
                    String name = map.get(number);
                    if (number == null || name == null) {
                        continue;
                    }
                    DynamicObject field = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                    DynamicObject show = entity.addNew();
                    // The group's entry row and the field row get the same generated id, which
                    // ties the display entry to its registered field.
                    long id = DBServiceHelper.genGlobalLongId();
                    show.set("id", Long.valueOf(id));
                    show.set("number", number);
                    show.set("name", name);
                    show.set("isprefab", Boolean.valueOf(true));
                    show.set("seq", Integer.valueOf(j++));
                    field.set("id", Long.valueOf(id));
                    field.set("name", name);
                    field.set("number", number);
                    field.set("fieldalias", number);
                    field.set("bizsystemid", bizSysid);
                    field.set("bizunitid", bizUnitid);
                    field.set("fieldtable", fieldtable);
                    field.set("type", entry.getKey());
                    field.set("typename", entry.getValue());
                    // Entry-level numbers such as "entry.amount" were recorded in set by addToMap;
                    // they are flagged here as entry fields.
                    field.set("isentryfield", Boolean.valueOf(set.contains(number)));
                    field.set("isprefab", Boolean.valueOf(true));
                    setDefaultValue(field);
                    fieldObject.add(field);
                }
                fieldShowObject.add(showfield);
            }
        }
    }

    /**
     * Top-level properties are keyed by name, with their Simplified Chinese caption. Properties
     * inside an entry are keyed "entryName.prop", with caption "entryCaption.propCaption", and
     * added to set. A property without a display name is skipped together with its entry's
     * children. An entry whose caption is null passes a null parent, so its children are mapped as
     * top-level names.
     */
    private static void addToMap(Map<String, String> map, Set<String> set, DataEntityPropertyCollection properties, String parentName, String parentNumber){
        for(IDataEntityProperty property : properties){
            String number = property.getName();
            if(property.getDisplayName() == null){
                continue;
            }
            String name = property.getDisplayName().getLocaleValue_zh_CN();
            if(name != null){
                if(parentName == null || parentNumber == null){
                    map.put(number, name);
                }else{
                    set.add(parentNumber + "." + number);
                    map.put(parentNumber + "." + number, parentName + "." + name);
                }
            }
            if(property instanceof EntryProp){
                IDataEntityType entryType = ((EntryProp) property).getItemType();
                DataEntityPropertyCollection entryTypeProperties = entryType.getProperties();
                // Recursion passes only this entry's own name and caption, so a nested entry's
                // fields are keyed by the innermost entry rather than the full path.
                addToMap(map, set, entryTypeProperties, name, number);
            }
        }
    }

    /**
     * Fixed level order root, cloud, application, bill. Returning null at "bill" (or for an
     * unknown key) stops the recursion in addStructOfBillOjbect.
     */
    private static String getBillTypeAfter(String billtype) {
        switch (billtype) {
            case "root":
                return "cloud";
            case "cloud":
                return "application";
            case "application":
                return "bill";

            default:
                return null;
        }
    }


    /**
     * Maps the known preset node numbers to localized names. Any other number falls through to an
     * empty string, which createStructOfBill stores as the row name.
     */
    public static String getResName(String number){
        if("INSIDE_NODE".equals(number)){
            return ResManager.loadKDString("内部系统", "BillListUtil_16", "epm-eb-business", new Object[0]);
        }
        if("ESC".equals(number)){
            return ResManager.loadKDString("员工服务云", "BillListUtil_17", "epm-eb-business", new Object[0]);
        }
        if("exp".equals(number)){
            return ResManager.loadKDString("人人费用", "BillListUtil_18", "epm-eb-business", new Object[0]);

        }
        if("er_dailyapplybill".equals(number)){
            return ResManager.loadKDString("费用申请单", "BillListUtil_19", "epm-eb-business", new Object[0]);

        }
        if("er_dailyloanbill".equals(number)){
            return ResManager.loadKDString("借款单", "BillListUtil_20", "epm-eb-business", new Object[0]);

        }
        if("er_dailyreimbursebill".equals(number)){
            return ResManager.loadKDString("费用报销单", "BillListUtil_21", "epm-eb-business", new Object[0]);

        }
        if("tra".equals(number)){
            return ResManager.loadKDString("人人差旅", "BillListUtil_22", "epm-eb-business", new Object[0]);

        }
        if("er_tripreqbill".equals(number)){
            return ResManager.loadKDString("出差申请单", "BillListUtil_23", "epm-eb-business", new Object[0]);

        }
        if("er_tripreimbursebill".equals(number)){
            return ResManager.loadKDString("差旅报销单", "BillListUtil_24", "epm-eb-business", new Object[0]);

        }
        if("FI".equals(number)){
            return ResManager.loadKDString("财务云", "BillListUtil_25", "epm-eb-business", new Object[0]);

        }
        if("em".equals(number)){
            return ResManager.loadKDString("费用核算", "BillListUtil_26", "epm-eb-business", new Object[0]);

        }
        if("er_publicreimbursebill".equals(number)){
            return ResManager.loadKDString("对公报销单", "BillListUtil_27", "epm-eb-business", new Object[0]);

        }
        if("OUTER_NODE".equals(number)){
            return ResManager.loadKDString("外部系统", "BillListUtil_28", "epm-eb-business", new Object[0]);

        }
        if("er_applyprojectbill".equals(number)){
            return ResManager.loadKDString("立项单", "BillListUtil_29", "epm-eb-business", new Object[0]);

        }
        if("er_withholdingbill".equals(number)){
            return ResManager.loadKDString("费用预提单", "BillListUtil_30", "epm-eb-business", new Object[0]);

        }
        if("er_costestimatebill".equals(number)){
            return ResManager.loadKDString("暂估单", "BillListUtil_31", "epm-eb-business", new Object[0]);

        }
        if("cal".equals(number)){
            return ResManager.loadKDString("存货核算", "BillListUtil_32", "epm-eb-business", new Object[0]);

        }
        if("er_prepaybill".equals(number)){
            return ResManager.loadKDString("预付单", "BillListUtil_33", "epm-eb-business", new Object[0]);

        }
        if("er_expensesharebill".equals(number)){
            return ResManager.loadKDString("费用分摊单", "BillListUtil_34", "epm-eb-business", new Object[0]);

        }
        //新加了内容后还需要添加

   return "";
}


    /**
     * Each row gets a fresh global id, status "C" and enable "1", so queryNodeBySys will find it.
     * isfromouter defaults to false when absent. Only "bill" rows get fieldtable, set to their
     * number. Parent is set only when one is given, which leaves top-level rows without a parent.
     */
    private static void createStructOfBill(JSONObject jsonObject, DynamicObject root, Object parentid, String billtype) {
        Long id = DBServiceHelper.genGlobalLongId();
        root.set("id", id);
        root.set("name", getResName((String) jsonObject.get("number")));
        root.set("number", jsonObject.get("number"));
        root.set("status", "C");
        root.set("enable", "1");
        boolean isfromouter = (jsonObject.get("isfromouter") == null) ? false : jsonObject.getBoolean("isfromouter").booleanValue();
        root.set("isfromouter", Boolean.valueOf(isfromouter));
        root.set("level", jsonObject.get("level"));
        root.set("billtype", billtype);
        if(billtype.equals("bill")){
            root.set("fieldtable", jsonObject.get("number"));
        }
        if (parentid != null) {
            root.set("parent", parentid);
        }
        setDefaultValue(root);
    }

    /**
     * Stamps every seeded row with fixed creator and modifier ids and one fixed timestamp parsed
     * through TimeServiceHelper. A parse failure is rethrown as KDBizException, which aborts the
     * seeding transaction.
     */
    private static void setDefaultValue(DynamicObject root) {
        try {
            Date time = TimeServiceHelper.parseUserTime( "2018-08-08 18:08:08", 1L);
            root.set("creator", Long.valueOf(111111111111L));
            root.set("modifier", Long.valueOf(111111111111L));
            root.set("createtime", time);
            root.set("modifytime", time);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

}
