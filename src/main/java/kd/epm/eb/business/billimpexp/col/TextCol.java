/*
 * Converts a text cell with checkString and rejects it when the TextProp scope check fails,
 * reporting the allowed minimum and maximum length in the error; without a property no length
 * check is made.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.TextProp;

public class TextCol extends ExcelCol {

	@Override
	public Object checkAndConverData(Object val) {
		val = checkString(val);
		TextProp textProp =(TextProp)getProp();
		if(textProp!=null && !textProp.checkScope(val)){
			throwError(ResManager.loadResFormat("输入长度超出限定范围[%1,%2]。", "TextCol_1", "epm-eb-business", new Object[]{textProp.getMinLenth(), textProp.getMaxLenth()}));
		}
		return val;
	}
}
