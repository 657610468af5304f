/*
 * Resolves which budget control setting applies to each control line. queryControlRule loads the
 * enabled rules of each line's model through loadRules, once per model per call, and toSetting
 * turns each stored rule into a BgControlSetting. For each line it then picks a setting: first the
 * rule of the line's budget account, then the first rule with no account, then a default setting
 * stamped with the account. Finally it attaches the model's grouped rules to the line.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * Control rules of a model (entity "eb_bgcontrolrule"): per account how the budget is compared.
 * A line takes the enabled rule of its budget account, else the model's rule without account,
 * else the default setting.
 */
public class BgControlRuleUtils {

	public static final String ENTITY = "eb_bgcontrolrule";

	/**
	 * Fields read by toSetting; userDefinedRuleField carries the user-defined dimension members
	 * that go into the member map.
	 */
	private static final String FIELDS = "id,model,account,groupaccount,periodclassify,controltype,coefficient,isbeyond,groupno,group,enable,userDefinedRuleField";

	/** user-defined dimensions a rule can restrict */
	private static final int USER_DEFINED_COUNT = 7;

	public static BgControlRuleUtils getInterface() {
		return new BgControlRuleUtils();
	}

	/**
	 * Gives every line the setting of its rule and, for rules in groups, the other rules of its
	 * group by group number.
	 */
	public void queryControlRule(BgControlData controlData, Collection<IControlParam> controlParams) {
		// A null or empty input does nothing, and nothing is logged to the stats.
		if (controlData == null || controlParams == null || controlParams.isEmpty()) {
			return;
		}
		// Holds the rules per model id for this call only, so lines of the same model share one
		// load.
		Map<Long, List<BgControlSetting>> rulesByModel = new HashMap<>(4);
		for (IControlParam param : controlParams) {
			BizModel bizModel = param.getBizModel();
			// Lines without a model get no setting and no group map.
			if (bizModel == null) {
				continue;
			}
			List<BgControlSetting> rules = rulesByModel.computeIfAbsent(bizModel.getId(), this::loadRules);
			Member account = param.getAccount(true);
			String accountNumber = account == null ? null : account.getNumber();
			BgControlSetting setting = null;
			BgControlSetting modelSetting = null;
			// The first rule with the line's account wins and ends the search. Rules without an
			// account only fill modelSetting, which keeps the first such rule. With a null account
			// number no account rule can match, so only the model rule or the default remains.
			// Example: rules [no account, 6601, 6602] and account 6602 give the 6602 rule.
			for (BgControlSetting rule : rules) {
				if (StringUtils.isEmpty(rule.getAccountNumber())) {
					if (modelSetting == null) {
						modelSetting = rule;
					}
				} else if (rule.getAccountNumber().equals(accountNumber)) {
					setting = rule;
					break;
				}
			}
			if (setting == null) {
				setting = modelSetting;
			}
			// No rule applies, so a fresh default setting is made for this line and given the
			// line's account number and name.
			if (setting == null) {
				setting = BgControlSetting.createDefault();
				setting.setAccountNumber(accountNumber);
				setting.setAccountName(account == null ? null : account.getName());
			}
			param.setSetting(setting);
			// Collects every rule with a group number above zero, grouped by that number,
			// including rules of other accounts. A group number of zero or below puts a rule in no
			// group.
			Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>(4);
			for (BgControlSetting rule : rules) {
				if (rule.getGroupNo() > 0) {
					groupRuleMap.computeIfAbsent(rule.getGroupNo(), k -> new ArrayList<>(4)).add(rule);
				}
			}
			param.setGroupRuleMap(groupRuleMap);
		}
		// The count logged includes lines skipped for lacking a model.
		if (controlData.getStats() != null) {
			controlData.getStats().add("queryControlRule: " + controlParams.size());
		}
	}

	private List<BgControlSetting> loadRules(Long modelId) {
		List<BgControlSetting> settings = new ArrayList<>(8);
		// Only enabled rules of the model are loaded, so disabled ones never reach the selection.
		QFilter filter = new QFilter("model.id", "=", modelId);
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		DynamicObject[] rules = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
		// A null result gives an empty list, so every line of that model falls back to the default
		// setting.
		if (rules == null) {
			return settings;
		}
		for (DynamicObject rule : rules) {
			settings.add(toSetting(rule));
		}
		return settings;
	}

	/**
	 * Copies a stored rule into a setting. Values that are absent, unknown or zero leave the
	 * setting's own defaults in place.
	 */
	private BgControlSetting toSetting(DynamicObject rule) {
		BgControlSetting setting = new BgControlSetting();
		setting.setId(rule.getLong("id"));
		setting.setObject(rule);
		DynamicObject account = rule.getDynamicObject("account");
		if (account != null) {
			setting.setAccountNumber(account.getString("number"));
			setting.setAccountName(account.getString("name"));
			// The account also goes into the member map under the key Account, beside the
			// user-defined dimensions added below.
			setting.getMemberMap().put("Account", account.getString("number"));
		}
		DynamicObject groupAccount = rule.getDynamicObject("groupaccount");
		if (groupAccount != null) {
			setting.setGroupAccountNumber(groupAccount.getString("number"));
			setting.setGroupAccountName(groupAccount.getString("name"));
		}
		BgControlSettingTypeEnum settingType = settingType(rule.getString("controltype"));
		if (settingType != null) {
			setting.setSettingType(settingType);
		}
		BgControlPeriodTypeEnum periodType = periodType(rule.getString("periodclassify"));
		if (periodType != null) {
			setting.setPeriodType(periodType);
		}
		BigDecimal coefficient = rule.getBigDecimal("coefficient");
		// A null or zero coefficient is not copied, so the setting keeps its default coefficient.
		if (coefficient != null && coefficient.compareTo(BigDecimal.ZERO) != 0) {
			setting.setCoefficient(coefficient);
		}
		setting.setBeyond(rule.getBoolean("isbeyond"));
		setting.setGroupNo(rule.getInt("groupno"));
		DynamicObject group = rule.getDynamicObject("group");
		if (group != null) {
			setting.setGroupId(group.getLong("id"));
			setting.setGroupName(group.getString("name"));
		}
		DynamicObject userDefined = rule.getDynamicObject("userDefinedRuleField");
		if (userDefined != null) {
			// Checks user-defined dimensions 1 to 7. A pair enters the member map, keyed by the
			// dimension id, only when both the id and a non-empty member number are present.
			for (int i = 1; i <= USER_DEFINED_COUNT; i++) {
				Object dimId = userDefined.get("dimentions.userdefineddimid" + i);
				Object number = userDefined.get("dimentions.userdefined" + i + ".number");
				if (dimId != null && number != null && StringUtils.isNotEmpty(number.toString())) {
					setting.getMemberMap().put(String.valueOf(dimId), number.toString());
				}
			}
		}
		return setting;
	}

	/**
	 * Finds the enum constant whose number equals the stored text. Empty or unmatched text gives
	 * null, which toSetting skips.
	 */
	private static BgControlSettingTypeEnum settingType(String number) {
		if (StringUtils.isEmpty(number)) {
			return null;
		}
		for (BgControlSettingTypeEnum type : BgControlSettingTypeEnum.values()) {
			if (number.equals(type.getNumber())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Same lookup as settingType, for the period classification.
	 */
	private static BgControlPeriodTypeEnum periodType(String number) {
		if (StringUtils.isEmpty(number)) {
			return null;
		}
		for (BgControlPeriodTypeEnum type : BgControlPeriodTypeEnum.values()) {
			if (number.equals(type.getNumber())) {
				return type;
			}
		}
		return null;
	}
}
