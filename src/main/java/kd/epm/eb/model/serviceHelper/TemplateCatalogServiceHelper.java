/*
 * Creates and saves the root node of a model's template catalog tree. The isEb flag chooses
 * between the two catalog entities, and for the first it also sets catalogtype to 0. Every other
 * value, including creator, modifier and both timestamps, is filled the same way for both.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class TemplateCatalogServiceHelper {
	public static void setDefaultRootNode(DynamicObject model, boolean isEb) {
		String catalogEntityKey = "";
		if (isEb)
			catalogEntityKey = "eb_templatecatalog_bg";
		else {
			catalogEntityKey = "eb_templatecatalog";
		}
		//根节点信息
        DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject(catalogEntityKey);
        catalogTree.set("number","root");
        catalogTree.set("model",model.get("id"));
        catalogTree.set("name", ResManager.getLocaleString("模板分类","TemplateCatalogServiceHelper_0","epm-eb-business"));
        // Parent 0 means the node has no parent, and longnumber equals number because the path
        // holds only this node.
        catalogTree.set("parent",0);
        catalogTree.set("longnumber","root");
        catalogTree.set("status","C");
        catalogTree.set("enable",1);
        if(isEb)
        {
        	catalogTree.set("catalogtype",0);
        }
        catalogTree.set("modifier", UserUtils.getUserId());
        catalogTree.set("creator", UserUtils.getUserId());
        catalogTree.set("modifytime", TimeServiceHelper.now());
        catalogTree.set("createtime", TimeServiceHelper.now());
        BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
	}
}
