/*
 * Shares execution-analysis and multi-dimensional analysis reports with other users and answers
 * queries about those shares. sendMessageToReceivers runs first: it reserves one id per receiver,
 * sends each receiver a message-center notice with a link, and returns receiver mapped to (message
 * id, share id). saveReportShare then takes that map and writes one eb_reportshare row per
 * receiver under the reserved id, plus one eb_alyscheme_memory row storing the data unit. The
 * check methods and getSharedReport only read eb_reportshare, and they match reportid as a string.
 */
package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.utils.UserUtils;

public class ReportShareHelper {

	/**
	 * 发送消息给接收者
	 */
	public static Map<Long, Pair<Long, Long>> sendMessageToReceivers(List<Long> shareUserIds, Long reportId,
			String reportType, Long modelId, Long datasetId, boolean isNewEbForm) {
		Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId = new HashMap<Long, Pair<Long, Long>>(16);
		int i = 0;
		// Ids are generated in one batch and taken in list order, so each receiver's share id is
		// known before its row exists and can go into the link.
		long[] shareIds = DB.genGlobalLongIds(shareUserIds.size());
		Long userId = UserUtils.getUserId();
		// All messages sent in this call get the same send time.
		Date sendTime = new Date(System.currentTimeMillis());
		String currentUrl = UrlService.getDomainContextUrl();
		for (Long shareUserId : shareUserIds) {
			Long shareId = shareIds[i++];
			ILocaleString title = new LocaleString();
			ILocaleString tag = new LocaleString();
			StringBuilder params = new StringBuilder("/?formId=");
			String typeName = null;
			String formId = null;
			// Multi-dimensional reports open eb_diffanalysis with the scheme id; every other type
			// opens eb_execanalysereport and also carries the share id and type=report.
			if (AnalyseType.MULTI_DIM.getValue().equals(reportType)) {
				typeName = AnalyseType.MULTI_DIM.getDesc();
				formId = "eb_diffanalysis";
				params.append(formId).append("&eb_diffanalyzescheme=").append(reportId).append("&KEY_MODEL_ID=")
						.append(modelId).append("&eb_dataset=").append(datasetId);
			} else {
				typeName = AnalyseType.EXECUTE.getDesc();
				params.append("eb_execanalysereport").append("&schemeId=").append(reportId).append("&model=")
						.append(modelId).append("&dataset=").append(datasetId).append("&shareId=").append(shareId)
						.append("&type=report");
			}
			params.append("&isFormEnjoy=true");
			tag.setLocaleValue(typeName);
			// The localized text is filled with the current user's name and the report type name,
			// and it is used as both the title and the content below.
			title.setLocaleValue(ResManager.loadResFormat("您好，“%1”给您分享了“%2”，请打开链接查看。", "ReportShareHelper_0",
					"epm-eb-business", RequestContext.get().getUserName(), typeName));
			MessageInfo messageInfo = new MessageInfo();
			messageInfo.setMessageTitle(title);
			messageInfo.setMessageContent(title);
			messageInfo.setUserIds(Collections.singletonList(shareUserId));
			messageInfo.setSenderId(userId);
			messageInfo.setSendTime(sendTime);
			messageInfo.setMessageTag(tag);
			messageInfo.setContentUrl(currentUrl + params);
			// A receiver id listed twice still gets two messages, but only the last (message id,
			// share id) pair stays in the map.
			userIdToPairMsgIdShareId.put(shareUserId,
					new Pair<Long, Long>(MessageCenterServiceHelper.sendMessage(messageInfo), shareId));
		}
		return userIdToPairMsgIdShareId;
	}

	/**
	 * 保存分享
	 */
	public static void saveReportShare(Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId, Long modelId,
			String shareCache, String dataJson, int unit) {
		// shareCache is a JSON object that should hold reportType, reportName, reportId and
		// datasetId; a missing key yields null for that value.
		Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
		String reportType = shareMap.get("reportType");
		String baseReportName = shareMap.get("reportName");
		String reportId = shareMap.get("reportId");
		String datasetId = shareMap.get("datasetId");
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
		// One flag id, formatted down to the millisecond, marks every row saved in this call.
		String flagId = sdf.format(new Date());
		List<DynamicObject> saveList = new ArrayList<DynamicObject>(userIdToPairMsgIdShareId.size());
		List<DynamicObject> dataUnitMemoryList = new ArrayList<DynamicObject>(userIdToPairMsgIdShareId.size());
		for (Entry<Long, Pair<Long, Long>> entry : userIdToPairMsgIdShareId.entrySet()) {
			Long receiverId = entry.getKey();
			Long msgId = entry.getValue().p1;
			Long shareId = entry.getValue().p2;
			String reportName = baseReportName;
			// seq stays 0 when the receiver has no earlier share of this report in this model, so
			// a first share keeps the plain report type as its number and the original name.
			Long seq = 0L;
			QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
			qFilter.and("receiver", QCP.equals, receiverId);
			qFilter.and("reportid", QCP.equals, reportId);
			DynamicObjectCollection shareList = QueryServiceHelper.query("eb_reportshare", "number",
					new QFilter[] { qFilter }, "sharedate desc");
			if (shareList != null && shareList.size() > 0) {
				DynamicObject shareObj = shareList.get(0);
				String number = shareObj.getString("number");
				if (StringUtils.isNotEmpty(number)) {
					// The newest earlier share's number is split at the underscore and its second
					// part is incremented: a prior number ending in _2 gives seq 3, and a number
					// without an underscore gives seq 1. A non-numeric second part makes
					// BigDecimal throw.
					String[] numberArr = number.split("\\_");
					if (numberArr.length > 1) {
						seq = (new BigDecimal(numberArr[1])).add(new BigDecimal(1)).longValue();
					} else {
						seq = 1L;
					}
				}
			}
			String reportNumber = reportType;
			// With seq 3, the number becomes the report type plus _3, and the name gets the
			// localized default suffix with 3.
			if ((seq.longValue() != 0L)) {
				reportNumber = reportType + "_" + seq;
				reportName = ResManager.loadResFormat("%1-默认%2", "ReportShareHelper_1", "epm-eb-business", reportName, seq);
			}

			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportshare");
			dynamicObject.set("id", shareId);
			dynamicObject.set("number", reportNumber);
			dynamicObject.set("name", reportName);
			dynamicObject.set("sharers", userId);
			dynamicObject.set("receiver", receiverId);
			// New shares start with islook B and both status fields A; the check methods treat
			// sharestatus A as an active share.
			dynamicObject.set("islook", "B");
			dynamicObject.set("messageid", msgId);
			dynamicObject.set("sharestatus", "A");
			dynamicObject.set("status", "A");
			dynamicObject.set("sharedate", now);
			dynamicObject.set("flagid", flagId);
			dynamicObject.set("modelid", modelId);
			if (AnalyseType.MULTI_DIM.getValue().equals(reportType)) {
				dynamicObject.set("templatetype", "M");
				dynamicObject.set("formid", "eb_diffanalysis_scheme");
			} else {
				dynamicObject.set("templatetype", "E");
				dynamicObject.set("formid", "eb_execanalysescheme");
			}
			dynamicObject.set("reportid", reportId);
			dynamicObject.set("reportcatalog", "0");
			dynamicObject.set("dataset", datasetId);
			dynamicObject.set("data", dataJson);
			saveList.add(dynamicObject);

			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_alyscheme_memory");
			// The memory row points at the share through the reserved share id, so the data unit
			// is remembered per receiver for that share.
			object.set("alyscheme", dynamicObject.getLong("id"));
			object.set("user", receiverId);
			object.set("dataunit", unit);
			dataUnitMemoryList.add(object);
		}
		// Share rows are saved before the memory rows that reference them, and nothing is written
		// until every receiver has been processed.
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(dataUnitMemoryList.toArray(new DynamicObject[0]));
	}

	/**
	 * 检查当前报表是否被分享
	 */
	public static boolean checkSingleEnjoyed(Long reportId) {
		// A null or zero id is rejected with a business exception; otherwise the id is turned into
		// a string to match reportid, which saveReportShare writes from a string.
		if (reportId == null || reportId == 0L) {
			throw new KDBizException(ResManager.loadKDString("请检查分享的reportId是否为空。", "ReportShareHelper_2", "epm-eb-business"));
		} else {
			QFilter qFilter = new QFilter("reportid", QCP.equals, String.valueOf(reportId));
			qFilter.and("sharestatus", QCP.equals, "A");
			return QueryServiceHelper.exists("eb_reportshare", new QFilter[] { qFilter });
		}
	}

	/**
	 * 检查当前报表是否被分享
	 */
	public static boolean checkSingleEnjoyed(String reportId) {
		if (StringUtils.isEmpty(reportId)) {
			throw new KDBizException(ResManager.loadKDString("请检查分享的reportId是否为空。", "ReportShareHelper_2", "epm-eb-business"));
		} else {
			QFilter qFilter = new QFilter("reportid", QCP.equals, reportId);
			qFilter.and("sharestatus", QCP.equals, "A");
			return QueryServiceHelper.exists("eb_reportshare", new QFilter[] { qFilter });
		}
	}

	/**
	 * 检查报表中是否有被分享的
	 */
	public static boolean checkEnjoyed(List<String> reportIds) {
		// A null or empty list throws; otherwise the method returns true if any listed report has
		// at least one active share.
		if (reportIds == null || reportIds.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请检查分享的reportId是否为空。", "ReportShareHelper_4", "epm-eb-business"));
		} else {
			QFilter qFilter = new QFilter("reportid", QCP.in, reportIds);
			qFilter.and("sharestatus", QCP.equals, "A");
			return QueryServiceHelper.exists("eb_reportshare", new QFilter[] { qFilter });
		}

	}

	/**
	 * 检查当前用户是否是被分享的人
	 */
	public static boolean checkIsReceiver(Long reportId) {
		if (reportId == null || reportId == 0L) {
			throw new KDBizException(ResManager.loadKDString("请检查被分享者的reportId是否为空。", "ReportShareHelper_5", "epm-eb-business"));
		} else {
			Long userId = UserUtils.getUserId();
			QFilter qFilter = new QFilter("reportid", QCP.equals, String.valueOf(reportId));
			// Shares the user made to themselves do not count, and sharestatus is not checked
			// here, so inactive shares also match.
			qFilter.and("sharers", QCP.not_equals, userId);
			qFilter.and("receiver", QCP.equals, userId);
			return QueryServiceHelper.exists("eb_reportshare", new QFilter[] { qFilter });
		}
	}
	/**
	 * 获取他人分享给登录用户的所有有效报告
	 */
	public static List<Long> getSharedReport() {
		Long userId = UserUtils.getUserId();
		QFilter qFilter = new QFilter("sharestatus", QCP.equals, "A");
		qFilter.and("sharers", QCP.not_equals, userId);
		qFilter.and("receiver", QCP.equals, userId);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_reportshare", "reportid", new QFilter[] { qFilter });
		// Each reportid string is parsed to a Long; a report shared several times appears once per
		// share row, and a non-numeric id throws NumberFormatException.
		return query.stream().map(e->
			Long.parseLong(e.getString("reportid"))).collect(Collectors.toList());
	} 
	
}
