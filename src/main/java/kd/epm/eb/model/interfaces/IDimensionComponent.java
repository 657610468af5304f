/*
 * Copies a dimension component's field values into a new platform DynamicObject by reflection,
 * with localized name and description handling. initToDyna creates the object for the entity named
 * by getDynaEntityname. It then walks the runtime class and each superclass up to Object, setting
 * every declared field under its own name as a property, apart from a fixed set of skipped names.
 * Implementers supply only the entity name; hasTransName can be overridden to turn off the
 * localization step.
 */
package kd.epm.eb.model.interfaces;

import java.io.Serializable;
import java.lang.reflect.Field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface IDimensionComponent extends Serializable{
	/**
	 * 属性拷贝
	 */
	default DynamicObject initToDyna(){
		DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(getDynaEntityname());
		Class<?> clazz = this.getClass();
		Field nameKey = null, descriptionKey = null, langKey = null;

		try {
			// Superclass fields are included after subclass fields, so when both declare the same
			// name, the parent's value, written later, ends up in the property.
			for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
				Field[] fields = clazz.getDeclaredFields();
				for (Field fie : fields) {
					if(fie.isSynthetic()){
						continue;
					}
					// Made accessible so private fields can be read; any reflection failure is
					// rethrown below as a KDBizException carrying only the original message.
					ReflectionUtils.makeAccessible(fie);
					String fiename = fie.getName();
					// The three key fields are remembered for the localization step instead of
					// being copied, and children, serialVersionUID and this$0 are skipped
					// entirely.
					if (fiename.equals("nameKey")) {
						nameKey = fie;
						continue;
					}else if(fiename.equals("langName")){
						langKey = fie;
						continue;
					}else if (fiename.equals("descriptionKey")) {
						descriptionKey = fie;
						continue;
					}else if (fiename.equals("children")) {
						continue;
					}
					else if (fiename.equals("serialVersionUID")) {
						continue;
					}else if(fiename.equals("this$0")){
						continue;
					}
					dyna.set(fiename, fie.get(this));
				}
				// Runs after each class level, so the lookups use whatever name and description
				// have been copied so far; langName is applied after nameKey, so a non-null
				// langName replaces the resource-based name.
				if (hasTransName()) {
					if (nameKey != null) {
						dyna.set("name", ResManager.getLocaleString(dyna.getString("name"), (String) nameKey.get(this), "epm-eb-cube"));
					}
					if(langKey !=null){
						ILocaleString langs = (ILocaleString) langKey.get(this);
						if(langs !=null){
							dyna.set("name", langs);
						}
					} 
					if (descriptionKey != null) {
						dyna.set("description",
								ResManager.getLocaleString(dyna.getString("description"),
										(String) descriptionKey.get(this), "epm-eb-cube"));
					}
				}
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return dyna;
	}
	
	default boolean hasTransName(){
		return true;
	}

	String getDynaEntityname();

	default String getDimensionNumber(){
		return "";
	}
}
