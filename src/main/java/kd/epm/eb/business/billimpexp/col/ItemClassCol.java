/*
 * Maps an import cell to a reference whose basedata type is chosen per row, and maps such a
 * reference back to a number and name for export. setVal2Obj reads the row's type field (named by
 * the ItemClassProp) to get a basedata key. It finds that key's DynamicObjectType through the
 * ItemClassTypeProp and builds a reference object of that type. The number and name fields are
 * looked up on each object's own BasedataEntityType, so they can differ between rows.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.StringUtils;

public class ItemClassCol extends BaseDataCol {


	@Override
	protected  void setVal2Obj(Object val, DynamicObject dyObj){

		// 设置基础资料项目类别

		String itemClassTypeName = getItemClassTypeName();

		// The type field must already hold a key on the row, so it has to be set before this
		// column's value.
		String refBaseDataKey = dyObj.getString(itemClassTypeName);

		if(StringUtils.isEmpty(refBaseDataKey)){

			throw new KDBizException(ResManager.loadKDString("关联的基础资料类型为空。","ItemClassCol_1", "epm-eb-business", new Object[0]));
		}

		ItemClassTypeProp classTypeProp = (ItemClassTypeProp)dyObj.getDynamicObjectType().getProperty(itemClassTypeName);

		// The key from the row selects which registered item type the new reference object is
		// built from.
		DynamicObjectType itemType = classTypeProp.getItemTypes().get(refBaseDataKey);

		DynamicObject baseDataObj = new DynamicObject(itemType);

		// A Long is taken as the primary key; any other value is stored in the type's number field
		// to be matched by number.
		if(val instanceof Long){
			baseDataObj.set("id",val);
		}else{
			baseDataObj.set(getNumProp(baseDataObj),val);
		}

		dyObj.set(getRealKey(), baseDataObj);

	}

	/**
	 * 获取显示的值
	 * @param val
	 * @return
	 */
	@Override
	protected Object getVal2Show(Object val){

		// The value must be a DynamicObject whose type is a BasedataEntityType, or the casts fail.
		DynamicObject obj = (DynamicObject)val;

		String numProp = getNumProp(obj);
		String nameProp = getNameProp(obj);

		String num = obj.getString(numProp);

		String name = obj.getString(nameProp);

		Pair<String,String> value = new Pair<String,String>(num,name);

		return value;

	}

	@Override
	public String getNameProp(){
		return super.getNameProp();
	}

	//根据基础数据类别 获取不同的字段名称
	public String getItemClassTypeName(){

		String typeName = null;

		ItemClassProp prop = (ItemClassProp)getProp();

		if(prop != null){

			// Stays null when no property is bound, and setVal2Obj then reads the row with a null
			// field name.
			typeName = prop.getTypePropName();

		}

		return typeName;
	}

	@Override
	public boolean isCombineQ(){
		return super.isCombineQ();

	}

	//获取不同基础数据的 名称字段
	public String getNameProp(DynamicObject obj){

		BasedataEntityType refDynamicObjectType = (BasedataEntityType) obj.getDynamicObjectType();

		return refDynamicObjectType.getNameProperty();

	}

	//获取不同基础数据的 编码字段
	public String getNumProp(DynamicObject obj){

		BasedataEntityType refDynamicObjectType = (BasedataEntityType) obj.getDynamicObjectType();

		return refDynamicObjectType.getNumberProperty();

	}
}
