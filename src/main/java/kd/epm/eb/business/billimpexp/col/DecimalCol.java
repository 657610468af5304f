/*
 * Checks and converts cell values for a decimal column on import, and formats decimal values for
 * display. checkAndConverData first lets the base class convert the value. It then rejects
 * anything that is neither a Number nor a plain numeric string and applies the DecimalProp scope
 * check. Finally it rounds values that have more fraction digits than the property allows.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DecimalProp;

import org.jetbrains.annotations.NotNull;

public class DecimalCol extends ExcelCol{
	@Override
	public Object checkAndConverData(Object val) {
		val = super.checkAndConverData(val);
		if(val!=null && !isNumericStr(val) && !(val instanceof Number)){
			throwError(ResManager.loadKDString("格式错误", "ExcelCol_2", "epm-eb-business", new Object[0]));
		}
		DecimalProp decimalProp = (DecimalProp)getProp();
		if(decimalProp!=null){
			if(!decimalProp.checkScope(val)){
				throwError(ResManager.loadResFormat("输入长度超出限定范围%1。", "DecimalCol_1", "epm-eb-business", new Object[]{decimalProp.getDataScope()}));
			}else if(val !=null){
				BigDecimal bigDecimal = new BigDecimal(val.toString());
				// With a scale of 2, "1.235" becomes BigDecimal 1.23 under HALF_DOWN, while "1.2"
				// is returned unchanged, still as its original object.
				if(bigDecimal.scale()>decimalProp.getScale()){
					val = bigDecimal.setScale(decimalProp.getScale(), RoundingMode.HALF_DOWN);
				}
			}
			
		}
		return val;
	}

	private boolean isNumericStr(Object str){
		if(str instanceof String){
			// Accepts an optional minus sign and plain integers (including "007") or decimals with
			// digits on both sides of the point; "1.", ".5", "+1" and "1e3" do not match.
			Pattern pattern = Pattern.compile("^-?(([1-9]\\d*\\.\\d+)|(0\\.\\d+)|(\\d+))$");
			return pattern.matcher((String)str).matches();
		}
		return false;
	}


	@Override
	protected Object getVal2Show(@NotNull Object val) {
		if(val instanceof  BigDecimal){
			BigDecimal decimal = (BigDecimal)val;
			DecimalProp decimalProp = (DecimalProp)getProp();
			if(decimalProp!=null ){
				// Display always uses the property's scale, so 1.5 with scale 2 shows as "1.50";
				// toPlainString avoids exponent notation.
				decimal = decimal.setScale(decimalProp.getScale(), RoundingMode.HALF_DOWN);
			}
			return decimal.toPlainString();
		}
		return super.getVal2Show(val);
	}

}
