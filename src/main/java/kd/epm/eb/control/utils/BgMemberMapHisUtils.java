/*
 * Records, at most once, a member reached from a bill field for a model. write looks for a row
 * with the same model, bill entity, field and member number. It saves a new dated row only when no
 * such row exists.
 */
package kd.epm.eb.control.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.Member;

/**
 * Keeps the bill values that matched no model member (entity "eb_membermaphis"), one row per
 * model, bill, field and value, so they can be mapped later.
 */
public class BgMemberMapHisUtils {

	public static final String ENTITY = "eb_membermaphis";

	private BgMemberMapHisUtils() {
	}

	public static void write(Long modelId, String entityNumber, String prop, Member member) {
		if (modelId == null || entityNumber == null || member == null || member.getNumber() == null) {
			return;
		}
		// A null field is matched and stored as an empty string, so repeated calls with a null
		// field find the earlier row.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("entitynumber", "=", entityNumber));
		filter.and(new QFilter("prop", "=", prop == null ? "" : prop));
		filter.and(new QFilter("membernumber", "=", member.getNumber()));
		if (QueryServiceHelper.exists(ENTITY, filter.toArray())) {
			return;
		}
		DynamicObject his = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		his.set("model", modelId);
		his.set("entitynumber", entityNumber);
		his.set("prop", prop == null ? "" : prop);
		his.set("membernumber", member.getNumber());
		his.set("membername", member.getName());
		his.set("dimension", member.getDimension() == null ? null : member.getDimension().getNumber());
		his.set("createdate", new Date());
		SaveServiceHelper.save(new DynamicObject[]{his});
	}
}
