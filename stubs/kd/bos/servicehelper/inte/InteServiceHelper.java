// Stand-in for the host platform's type kd.bos.servicehelper.inte.InteServiceHelper.
package kd.bos.servicehelper.inte;

import java.text.DecimalFormatSymbols;

import kd.bos.context.RequestContext;
import kd.bos.entity.format.FormatObject;
import kd.bos.lang.Lang;

/** International settings of users: a user's number format follows the current language. */
public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        Lang lang = RequestContext.get() == null ? Lang.get() : RequestContext.get().getLang();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(lang == null ? java.util.Locale.getDefault() : lang.getLocale());
        FormatObject format = new FormatObject();
        format.setDecimalPoint(symbols.getDecimalSeparator());
        format.setGroupingSeparator(symbols.getGroupingSeparator());
        return format;
    }
}
