/*
 * Loads a dimension's member nodes as flat id/parent string maps and walks those maps to collect
 * every ancestor of a node. Both getallnode overloads filter by model, and one also filters by
 * dimension. queryAllParentNodeList works only on such a list, so it needs the result of
 * getallnode first.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class  QueryTreenodeHelper {

    /**
     * 查询某一维度的所有节点
     * @param entityname  维度的实体名称
     */
    public static List<Map<String, String>> getallnode(String entityname,Long dimensionid,Long modelid) {
        List<Map<String, String>> treeList = new ArrayList<>();
        QFilter qf1 = new QFilter("dimension.id", "=", dimensionid);
        QFilter qf2 = new QFilter("model.id", "=", modelid);
        QFilter[] qfs = {qf1,qf2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent,longnumber", qfs, null);
        // Fields are read by position, 0 for id and 1 for parent, matching the select order;
        // String.valueOf turns a null parent into the text null.
        for (DynamicObject node : dcs) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(node.get(0)));
            map.put("parentid", String.valueOf(node.get(1)));
            map.put("longnumber", String.valueOf(node.get("longnumber")));//加上长编码，可以知道父节点
            treeList.add(map);
        }
        return treeList;
    }
    public static List<Map<String, String>> getallnode(String entityname,Long modelid) {
        List<Map<String, String>> treeList = new ArrayList<>();
        QFilter qf = new QFilter("model.id", "=", modelid);
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent", qfs, null);
        for (DynamicObject node : dcs) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(node.get(0)));
            map.put("parentid", String.valueOf(node.get(1)));
            treeList.add(map);
        }
        return treeList;
    }
    /**
     * Appends ancestors nearest first and returns the same list it was given. Example: for nodes
     * 3→2→1 where node 1 has parent 0, nodeid 3 finds parent 2 and adds it. It then recurses and
     * adds 1, finds no node with id 0 and stops, giving [2, 1]. An unknown nodeid leaves parentid
     * null, so nothing is added.
     */
    public static List<String> queryAllParentNodeList(String nodeid,List<String> allparentnodelist,List<Map<String, String>> treeList){
        String parentid=null;
        for(Map<String, String> m : treeList) {
            if(m.get("id").equals(nodeid)){//找到当前节点的父节点id
                parentid=m.get("parentid");
                break;
            }
        }
        for(Map<String, String> n : treeList) {
            if(n.get("id").equals(parentid)){//找到父节点
                allparentnodelist.add(n.get("id"));
                String id= n.get("id");
                queryAllParentNodeList(id,allparentnodelist,treeList);
            }
        }
        return allparentnodelist;
    }
}
