/*
 * Loads the enabled budget-control warning schemes from the database and assembles each one with
 * its org ranges, target members, rule settings and receivers. It splits a generated warning
 * report into one report per receiving user, reloads earlier reports for given scheme and time
 * pairs, and turns stored reports into row maps for display. queryWarningScheme must build the
 * schemes before splitByReceiver or queryHasReceiverOrg can resolve receivers. Those two methods
 * share caller-owned maps (entity to bail orgs, and department to persons in charge) that are
 * filled lazily and reused across calls, so each id is looked up only once. A static cache of
 * entry field names per entity type backs both the copying of report entries and the choice of
 * history fields.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.jetbrains.annotations.NotNull;

public class ControlWarningHelper {

	private static final Log log = LogFactory.getLog(ControlWarningHelper.class);

	/**
	 * Runs six queries in a fixed order, each limited to schemes with fstatus '1': headers in the
	 * current locale, org ranges, target members, rule send type and condition, receiver mappings,
	 * and scheme-to-receiver links. Only the header loop applies ids. A null ids loads every
	 * enabled scheme. Later rows whose fid is not in the map are skipped and logged once per id.
	 * The method returns an empty map when no header row exists for the locale.
	 */
	public static Map<Long,ControlWarningScheme> queryWarningScheme(Set<Long> ids){
		Map<Long,ControlWarningScheme> schemes = Maps.newHashMap();
		
		// The locale string is bound to the ? placeholder, so message text comes from the matching
		// translation row, and the where on l.flocaleid drops headers that have no row for this
		// locale.
		Lang lang = RequestContext.get().getLang();

		List<Map<String,Object>> rstList = null;

		ControlWarningScheme scheme = null;
		
		Long id = null;

		SqlBuilder sql = new SqlBuilder();

		sql.append("select a.fid,a.fnumber,a.fwarnningrule,a.fwarnningmsg,l.fwarnningmsg as fwarnningmsglang,a.fmodel,a.fbusinessmodel,a.funit,a.fprecision "
				+ "from t_eb_warnningscheme a left join t_eb_warnningscheme_l l on (a.fid=l.fid) "
				+ "where a.fstatus = '1' "
				+ "and l.flocaleid= ?", lang.toString());

		try(DataSet ds = DB.queryDataSet("queryWarnScheme", BgBaseConstant.epm, sql)){

			rstList = CommonServiceHelper.transDataSet(ds);

			// This return also skips every later query, so an empty header result leaves no orgs,
			// members, rules or receivers loaded.
			if(rstList == null || rstList.isEmpty()){
				return schemes;
			}

			for(Map<String,Object> ms:rstList){

				if(ms == null){
					continue;
				}

				scheme = new ControlWarningScheme(ms);

				if(ids != null && !ids.contains(scheme.getId())){
					continue;
				}

				schemes.put(scheme.getId(), scheme);
			}
		}

		sql = new SqlBuilder();

		sql.append("select fid,fentity,frange,fisexclude from t_eb_warnningentity "
				+ "where fid in(select fid from t_eb_warnningscheme where fstatus = '1')");

		try(DataSet ds = DB.queryDataSet("queryWarnEntity", BgBaseConstant.epm, sql)){
			rstList = CommonServiceHelper.transDataSet(ds);

			// noScheme only de-duplicates the log line; rows of unknown schemes are still skipped
			// on every occurrence.
			Set<Long> noScheme = new HashSet<Long>(10);

			if(rstList != null && !rstList.isEmpty()){

				for(Map<String,Object> ms:rstList){

					if(ms == null){
						continue;
					}

					id = IDUtils.toLong(ms.get("fid"));

					if(schemes.get(id) == null){
						if(!noScheme.contains(id)){
							log.info("budget-control-warning-log : not-scheme- = "+id);
						}
						noScheme.add(id);
						continue;
					}
					schemes.get(id).addOrgRange(IDUtils.toLong(ms.get("fentity")), 
							Convert.toInt(ms.get("frange")), Convert.toBool(ms.get("fisexclude")));
				}
			}
		}

		// buildOrgIds runs only after every range row has been added, because a scheme's ranges
		// arrive as separate rows of the previous query.
		for(ControlWarningScheme _scheme:schemes.values()){
			_scheme.buildOrgIds();
		}

		sql = new SqlBuilder();

		sql.append("select t0.fid,t1.fentryid,t1.fmember,t1.fdimensiontreemodel,t1.fdimension,t1.fscope from t_eb_warnningtarget t0 "
				+ "inner join t_eb_warnningtargetentity t1 on t0.fentryid = t1.fentryid where t0.fid in (select fid from t_eb_warnningscheme "
				+ "where fstatus = '1')");

		try(DataSet ds = DB.queryDataSet("queryWarnMember", BgBaseConstant.epm, sql)){
			rstList = CommonServiceHelper.transDataSet(ds);

			Set<Long> noScheme = new HashSet<Long>(10);

			if(rstList != null && !rstList.isEmpty()){
				for(Map<String,Object> ms:rstList){

					if(ms == null){
						continue;
					}

					id = IDUtils.toLong(ms.get("fid"));

					if(schemes.get(id) == null){
						if(!noScheme.contains(id)){
							log.info("budget-control-warning-log : not-scheme- = "+id);
						}
						noScheme.add(id);
						continue;
					}
					// Target members are added per target entry id, together with their dimension,
					// member and scope code.
					schemes.get(id).addMember(IDUtils.toLong(ms.get("fentryid")),
							IDUtils.toLong(ms.get("fdimension")),
							IDUtils.toLong(ms.get("fmember")),
							Convert.toInt(ms.get("fscope")));
				}
			}
		}

		sql = new SqlBuilder();

		sql.append("select t0.fid,t1.fwarningsendtype,t1.fcondition from t_eb_warnningscheme t0 "
				+ "inner join t_eb_controlwarningrule t1 on t0.fwarnningrule = t1.fid where t0.fstatus = '1'");

		try(DataSet ds = DB.queryDataSet("queryWarnRule", BgBaseConstant.epm, sql)){
			rstList = CommonServiceHelper.transDataSet(ds);

			Set<Long> noScheme = new HashSet<Long>(10);

			if(rstList != null && !rstList.isEmpty()){
				for(Map<String,Object> ms:rstList){

					if(ms == null){
						continue;
					}

					id = IDUtils.toLong(ms.get("fid"));

					if(schemes.get(id) == null){
						if(!noScheme.contains(id)){
							log.info("budget-control-warning-log : not-scheme- = "+id);
						}
						noScheme.add(id);
						continue;
					}
					// The rule object is updated in place through getRule; if several rule rows
					// match one scheme, the last row's values remain.
					schemes.get(id).getRule().setSendType((String)ms.get("fwarningsendtype"));
					schemes.get(id).getRule().setCondition((String)ms.get("fcondition"));
				}
			}
		}

		// Keyed by recipient-mapping id, so one receiver object is built per mapping and shared by
		// every scheme that links to it.
		Map<Long,ControlWarningReceiver> recMap = Maps.newHashMap();

		sql = new SqlBuilder();

		// The left joins give one row per mapping entry and person, or a row with null entry
		// columns when a mapping has none, and every row is applied to the same receiver.
		sql.append("select t0.fid,t0.forgtype,t0.fisdefault,t1.fbgorgview,t1.forgtypeitem,t1.fbgorgview,"
				+ "t1.fstatus,t1.forg,t2.fbasedataid ")
		.append("from t_eb_recipientmapping t0 "
				+ "left join t_eb_recipientmapentry t1 on t0.fid = t1.fid "
				+ "left join t_eb_recipientmapperson t2 on t1.fentryid = t2.fentryid ")
		.append("where t0.fid in (select fbasedataid from t_eb_warnningreceiver "
				+ "where fid in (select fid from t_eb_warnningscheme where fstatus = '1'))");

		try(DataSet ds = DB.queryDataSet("queryWarnReceiver", BgBaseConstant.epm, sql)){
			rstList = CommonServiceHelper.transDataSet(ds);

			if(rstList != null){

				ControlWarningReceiver receiver = null;

				for(Map<String,Object> rec:rstList){
					id = IDUtils.toLong(rec.get("fid"));
					// The first row of a mapping id constructs the receiver, and buildReciever is
					// then applied to every row, including that first one.
					receiver = recMap.computeIfAbsent(id, f->{return new ControlWarningReceiver(rec);});
					receiver.buildReciever(rec);
				}
			}
		}


		sql = new SqlBuilder();

		// This link table lists, for each enabled scheme, the recipient-mapping ids of its
		// receivers.
		sql.append("select fid,fbasedataid from t_eb_warnningreceiver where fid in (select fid from t_eb_warnningscheme where fstatus = '1')");

		try(DataSet ds = DB.queryDataSet("queryWarnSchemeReceiver", BgBaseConstant.epm, sql)){
			rstList = CommonServiceHelper.transDataSet(ds);

			Set<Long> noScheme = new HashSet<Long>(10);

			if(rstList != null){

				ControlWarningReceiver receiver = null;

				for(Map<String,Object> rec:rstList){


					id = IDUtils.toLong(rec.get("fbasedataid"));
					// Unlike unknown schemes, a missing mapping is logged again on every row that
					// refers to it.
					receiver = recMap.get(id);

					if(receiver == null){
						log.info("budget-control-warning-log : not-receiver- = "+id);
						continue;
					}

					id = IDUtils.toLong(rec.get("fid"));

					if(schemes.get(id) == null){
						if(!noScheme.contains(id)){
							log.info("budget-control-warning-log : not-scheme- = "+id);
						}
						noScheme.add(id);
						continue;
					}

					scheme = schemes.get(id);

					// A receiver is filed under each type it reports, so the same object can sit
					// in several type lists of one scheme and in several schemes.
					for(String type:receiver.getTypes()){

						scheme.getReceivers().computeIfAbsent(type, f->{return Lists.newArrayList();}).add(receiver);
					}
				}
			}
		}

		return schemes;
	}

	/**
	 * Reads the subentryentity rows of a report entry into a type-to-value map; a repeated type
	 * keeps its last value, and null input gives an empty map.
	 */
	public static Map<String,BigDecimal> getValues(DynamicObject dynamicObject){

		Map<String,BigDecimal> values = Maps.newHashMap();

		if(dynamicObject == null){
			return values;
		}

		for(DynamicObject value:dynamicObject.getDynamicObjectCollection("subentryentity")){
			values.put(value.getString("type"), value.getBigDecimal("value"));
		}

		return values;
	}

	/**
	 * Creates a new, unsaved bgc_warningreport head for one receiving user, with no entries; unit
	 * is stored as the string form of the unit's index.
	 */
	public static DynamicObject buildReportHead(ControlWarningScheme scheme,String time,
			Long warningId,Long receiver){
		DynamicObject report =  BusinessDataServiceHelper.newDynamicObject("bgc_warningreport");

		report.set("model", scheme.getModelId());
		report.set("bussmodel", scheme.getBussModelId());
		report.set("time", time);
		report.set("warnscheme", scheme.getId());
		report.set("earlywarn", warningId);
		report.set("receiver", receiver);
		report.set("unit", String.valueOf(scheme.getUnit().getIndex()));
		report.set("precision", scheme.getPrecision());

		return report;
	}

	/**
	 * Property names per entity type name, filled on first use and never cleared; being static, it
	 * is shared by every caller.
	 */
	private static Map<String,Set<String>> fields = Maps.newHashMap();

	/**
	 * Returns every property name of the entry's type except id and seq, so copied rows keep their
	 * own id and sequence. Null gives a new empty set that is not cached. Otherwise the cached set
	 * itself is returned, so a caller that must change it copies it first, as queryHistWarn does.
	 */
	private static Set<String> getFields(DynamicObject entry){

		if(entry == null){
			return Sets.newHashSet();
		}

		if(fields.get(entry.getDataEntityType().getName()) == null){

			Set<String> _fields = fields.computeIfAbsent(entry.getDataEntityType().getName(), f->{return Sets.newHashSet();});

			for(IDataEntityProperty prop:entry.getDataEntityType().getProperties()){

				if("id".equals(prop.getName()) || "seq".equals(prop.getName())){
					continue;
				}

				_fields.add(prop.getName());
			}
		}

		return fields.get(entry.getDataEntityType().getName());
	}

	/**
	 * Collects the org units of all entries first, so the bail-org lookup in getReceivers covers
	 * the whole report in one query. It then resolves each entry's users and appends a copy of the
	 * entry to that user's report. Example: entries for orgs A and B, where user 7 receives both
	 * and user 8 only B, give two reports: user 7 with two entries and user 8 with one. Entries
	 * with no receivers are dropped.
	 */
	public static Collection<? extends DynamicObject> splitByReceiver(ControlWarningScheme scheme,
			String time,DynamicObject report,@NotNull Map<Long,Set<Long>> bailOrgMap,@NotNull Map<Long,Set<Long>> orgPesonMap){

		Map<Long,DynamicObject> result = Maps.newHashMap();

		List<Long> receivers = null;

		DynamicObject oneReport = null;

		Set<Long> entityids = new HashSet<Long>(16);

		for(DynamicObject entry:report.getDynamicObjectCollection("entryentity")){
			entityids.add(entry.getLong("orgunit"));
		}

		for(DynamicObject entry:report.getDynamicObjectCollection("entryentity")){

			Long bgorgunitid =	entry.getLong("orgunit");

			receivers = getReceivers(bgorgunitid, scheme, entityids, bailOrgMap, orgPesonMap);

			if(receivers == null || receivers.isEmpty()){
				continue;
			}

			for(Long userid:receivers){
				// The head is built the first time a user appears and takes its earlywarn value
				// from the source report.
				oneReport = result.computeIfAbsent(userid, f->{return buildReportHead(scheme,time,report.getLong("earlywarn"),userid);});

				DynamicObject entryClone = oneReport.getDynamicObjectCollection("entryentity").addNew();

				copy(entryClone,entry);
			}
		}

		return result.values();
	}

	/**
	 * Tries the types in the order of ControlWarningReceiver.RECEIVERS and returns the list of the
	 * first type that yields at least one user for this org; later types are not consulted. Bail
	 * orgs are loaded only when an admin or default type has receivers configured, and persons in
	 * charge only for default. Returns null when an argument is missing or no type yields anyone.
	 */
	private static List<Long> getReceivers(Long bgorgunitid,ControlWarningScheme scheme,Collection<Long> entityids,
			@NotNull Map<Long,Set<Long>> bailOrgMap,@NotNull Map<Long,Set<Long>> orgPesonMap){

		if(IDUtils.isNull(bgorgunitid) || scheme == null || entityids == null || entityids.isEmpty() 
				|| bailOrgMap == null || orgPesonMap == null){
			return null;
		}

		Map<String,List<Long>> receivers = Maps.newHashMap();

		for(String type:ControlWarningReceiver.RECEIVERS){

			List<ControlWarningReceiver> receiverList = scheme.getReceivers().get(type);

			if(receiverList == null || receiverList.isEmpty()){
				continue;
			}

			if("admin".equals(type) || "default".equals(type)){
				// A copy is passed because queryBailOrg removes already-known ids from its
				// argument, which keeps the caller's entityids intact.
				queryBailOrg(new HashSet<Long>(entityids), bailOrgMap);
			}

			if("default".equals(type)){
				queryOrgPerson(bailOrgMap,orgPesonMap);
			}

			for(ControlWarningReceiver receiver:receiverList){

				if(receiver == null){
					continue;
				}

				// Each receiver adds its users to the shared map, and the result for this type is
				// read back below from receivers under the type key.
				receiver.receiver(bgorgunitid, receivers,type,bailOrgMap,orgPesonMap);
			}

			// the first receiver type that yields anyone wins
			if(receivers.get(type) == null || receivers.get(type).isEmpty()){
				continue;
			}

			return receivers.get(type);
		}

		return null;
	}

	/**
	 * Keeps, in input order, the orgs for which getReceivers finds at least one user. The whole
	 * org list serves as the entity set, so bail orgs are loaded for all of them at once. Null
	 * arguments return null, and an empty list is returned as given.
	 */
	public static List<Long> queryHasReceiverOrg(ControlWarningScheme scheme,
			List<Long> orgIds,@NotNull Map<Long,Set<Long>> bailOrgMap,@NotNull Map<Long,Set<Long>> orgPesonMap){

		if(scheme == null || orgIds == null || bailOrgMap == null || orgPesonMap == null){
			return null;
		}
		
		if(orgIds.isEmpty()){
			return orgIds;
		}

		List<Long> result = new ArrayList<Long>(orgIds.size());

		List<Long> receivers = null;

		for(Long orgId:orgIds){

			receivers = getReceivers(orgId, scheme, orgIds, bailOrgMap, orgPesonMap);

			if(receivers == null || receivers.isEmpty()){
				continue;
			}

			result.add(orgId);
		}

		return result;
	}

	/**
	 * Gathers every bail org id from bailOrgMap, drops those already in orgPesonMap, and queries
	 * bos_user for users marked in charge of those departments, adding each user id under its
	 * department.
	 */
	private static void queryOrgPerson(@NotNull Map<Long,Set<Long>> bailOrgMap,@NotNull Map<Long,Set<Long>> orgPesonMap){

		Set<Long> orgIds = new HashSet<Long>(16);

		for(Set<Long> oids:bailOrgMap.values()){
			if(oids == null){
				continue;
			}
			orgIds.addAll(oids);
		}

		// Departments already resolved, including those cached with an empty set, need no further
		// query.
		orgIds.removeAll(orgPesonMap.keySet());

		if(!orgIds.isEmpty()){
			try(DataSet ds = QueryServiceHelper.queryDataSet("queryPersonWarning", "bos_user", "entryentity,entryentity.dpt.id,id",
					QFBuilder.newQFilter().add("entryentity.dpt.id","in",orgIds)
					.add("entryentity.isincharge", "=", Boolean.TRUE).toArray(), null)){

				while(ds != null && ds.hasNext()){
					Row row = ds.next();

					Long depid = row.getLong("entryentity.dpt.id");

					orgPesonMap.computeIfAbsent(depid, f->{return new HashSet<Long>(10);}).add(row.getLong("id"));
				}
			}
		}

		// mark departments without a person in charge so they are not queried again
		for(long orgId:orgIds){
			if(orgPesonMap.containsKey(orgId)){
				continue;
			}

			orgPesonMap.put(orgId, new HashSet<Long>(1));
		}

	}

	/**
	 * Removes from entityids those already in bailOrgMap, then loads bail-org entries for the
	 * rest; rows with a null bail-org id add nothing. Example: with entities {1,2,3}, 1 already
	 * cached and only 2 having a bail-org row, 2 maps to its bail orgs and 3 to an empty set, so 3
	 * is not queried again.
	 */
	private static void queryBailOrg(Collection<Long> entityids,Map<Long,Set<Long>> bailOrgMap){

		if(entityids.isEmpty()){
			return;
		}

		entityids.removeAll(bailOrgMap.keySet());

		if(entityids.isEmpty()){
			return;
		}

		try(DataSet ds = QueryServiceHelper.queryDataSet("queryBailOrgWarning", "eb_bailorg_entity", 
				"entity.id,entryentity,entryentity.bailorg,entryentity.bailorg.id",
				QFBuilder.newQFilter().add("entity.id", "in", entityids).toArray(),null)){

			while(ds != null && ds.hasNext()){

				Row row = ds.next();

				Long entityId = row.getLong("entity.id");

				Long bailOrgId = row.getLong("entryentity.bailorg.id");

				if(IDUtils.isNotNull(bailOrgId)){
					bailOrgMap.computeIfAbsent(entityId, f->{return new HashSet<Long>(16);}).add(bailOrgId);
				}
			}

		}

		for(Long entityId:entityids){
			if(bailOrgMap.containsKey(entityId)){
				continue;
			}

			bailOrgMap.put(entityId, new HashSet<Long>(1));
		}
	}

	/**
	 * Copies each non-null field of entry onto entryClone as the same object reference, skipping
	 * id and seq. A nested collection is copied row by row into new rows of the same-named
	 * collection on the clone, using the nested row's own field set.
	 */
	private static void copy(DynamicObject entryClone, DynamicObject entry) {

		Set<String> fields = getFields(entry);

		Object obj = null;

		for(String field:fields){

			obj = entry.get(field);

			if(obj == null){
				continue;
			}

			if(obj instanceof DynamicObjectCollection){
				DynamicObjectCollection doc = (DynamicObjectCollection)obj;

				for(DynamicObject _entry:doc){

					copy(entryClone.getDynamicObjectCollection(field).addNew(), _entry);;
				}

				continue;
			}

			entryClone.set(field, obj);
		}
	}


	/**
	 * Takes scheme id to time pairs and returns rebuilt report heads with their entries and
	 * user-defined members. The filter matches scheme in the keys and time in the values, which
	 * also admits crossed pairs, so each row is checked against its own scheme's time. Example:
	 * {1:"A", 2:"B"} also fetches scheme 1 at time B, and those rows are then skipped.
	 */
	public static DynamicObjectCollection queryHistWarn(Map<Long,String> warnSchemes){

		// Field names come from a blank entry of the report type, which fills the static cache for
		// that entry type.
		Set<String> fields = getFields(BusinessDataServiceHelper.newDynamicObject("bgc_warningreport").getDynamicObjectCollection("entryentity").addNew());

		if(fields == null || fields.isEmpty() || warnSchemes.isEmpty()){
			return new DynamicObjectCollection();
		}

		// The set is copied before ENTRY_COLL_FIELDS are removed, so the shared cache stays
		// unchanged and those names are not selected as flat columns.
		fields = new HashSet<String>(fields);

		for(String f:ControlWarningConstant.ENTRY_COLL_FIELDS){
			fields.remove(f);
		}

		Set<String> _fields = Sets.newHashSet();

		fields.forEach(f->{_fields.add("entryentity."+f);});

		QFilter qf = new QFilter("warnscheme", "in", new HashSet<Long>(warnSchemes.keySet()));
		qf.and(new QFilter("time", "in", new HashSet<String>(warnSchemes.values())));

		DynamicObjectCollection warnCol = QueryServiceHelper.query("bgc_warningreport", 
				"id,warnscheme,model,bussmodel,time,entryentity.id,"+StringUtils.join(_fields,","), qf.toArray());

		if(warnCol == null || warnCol.isEmpty()){
			log.info("budget-control-warning-log : empty-report");
			return new DynamicObjectCollection();
		}

		log.info("budget-control-warning-log : report-size="+warnCol.size());

		Map<Long,DynamicObject> warnMap = Maps.newHashMap();
		Map<Long,DynamicObject> warnEntryMap = Maps.newHashMap();

		Long warnschemeid = null;

		Long id = null;
		Long entryid = null;

		DynamicObject newWarn = null;
		DynamicObject newWarnEntry = null;
		DynamicObject userObj = null;

		// The flat query returns one row per entry, and rows with the same report id are folded
		// into one head holding several entries.
		for(DynamicObject warn:warnCol){
			warnschemeid = warn.getLong("warnscheme");

			id = warn.getLong("id");

			if(!warn.getString("time").equals(warnSchemes.get(warnschemeid))){
				continue;
			}

			newWarn = warnMap.get(id);

			if(newWarn == null){

				newWarn = BusinessDataServiceHelper.newDynamicObject("bgc_warningreport");

				newWarn.set("id", id);
				newWarn.set("warnscheme", warn.get("warnscheme"));
				newWarn.set("model", warn.get("model"));
				newWarn.set("bussmodel", warn.get("bussmodel"));
				newWarn.set("time", warn.get("time"));

				warnMap.put(id, newWarn);
			}

			newWarnEntry = newWarn.getDynamicObjectCollection("entryentity").addNew();

			entryid = warn.getLong("entryentity.id");

			newWarnEntry.set("id", entryid);

			warnEntryMap.put(entryid, newWarnEntry);

			for(String field:fields){
				newWarnEntry.set(field, warn.get("entryentity."+field));
			}
		}

		String userDef = "entryentity.userdefineds";

		// qf now also requires a non-null user-defined dimension, so this query returns one row
		// per user-defined member of matching entries.
		qf.and(new QFilter("entryentity.userdefineds.dimension", "is not null", null));

		DynamicObjectCollection warnUserDefCol = QueryServiceHelper.query("bgc_warningreport",
				"entryentity.id,"+userDef+".dimension,"+userDef+".member", qf.toArray());

		if(warnUserDefCol == null || warnUserDefCol.isEmpty()){
			log.info("budget-control-warning-log : report-userdef-empty");
		}else{
			log.info("budget-control-warning-log : report-userdef-size="+warnUserDefCol.size());

			for(DynamicObject obj:warnUserDefCol){
				entryid = obj.getLong("entryentity.id");

				newWarnEntry = warnEntryMap.get(entryid);

				// entries of reports whose time does not match their scheme were skipped above
				if(newWarnEntry == null){
					continue;
				}

				userObj = newWarnEntry.getDynamicObjectCollection("userdefineds").addNew();

				userObj.set("dimension", obj.get(userDef+".dimension"));
				userObj.set("member", obj.get(userDef+".member"));
			}
		}


		DynamicObjectCollection result = new DynamicObjectCollection(
				BusinessDataServiceHelper.newDynamicObject("bgc_warningreport").getDynamicObjectType(),null);

		result.addAll(warnMap.values());

		return result;
	}	

	/**
	 * Loads reports by id, groups them per model key and inner key with splitWarnMap, and pairs
	 * each entry with its member map from queryMemberMap by position. For each model, entries
	 * whose members match apart from year, budget period and period are merged into one row. Rows
	 * are sorted within a model and appended in model order. isNeedName adds member names, and
	 * isMob leaves out column names.
	 */
	public static List<Map<String,Object>> queryWarnDatas(Set<Long> warnIds,boolean isNeedName,boolean isMob){

		List<Map<String,Object>> warnDatas = Lists.newArrayList();

		if(warnIds == null || warnIds.isEmpty()){
			return warnDatas;
		}

		Map<Object,DynamicObject> _warnMap = BusinessDataServiceHelper.loadFromCache(warnIds.toArray(), 
				BusinessDataServiceHelper.newDynamicObject("bgc_warningreport").getDynamicObjectType());	

		if(_warnMap == null || _warnMap.isEmpty()){
			return warnDatas;
		}

		DynamicObjectCollection warnCol = new DynamicObjectCollection();

		warnCol.addAll(_warnMap.values());

		ControlWarningMessageCompilerHelper helper = new ControlWarningMessageCompilerHelper();

		Map<String,Map<Long,DynamicObjectCollection>> warnMap = helper.splitWarnMap(warnCol);

		List<Map<String,Object>> subDatas = Lists.newArrayList();
		Map<String,Map<String,Object>> subDataMap = Maps.newHashMap();

		Long modelid = null;
		Long bussmodelid = null;

		Long metricid = null;

		IModelCacheHelper cachehelper = null;
		List<Dimension> dimensions = null;
		List<String> itemDimNumber = new ArrayList<String>(16);
		List<String> itemDimName = new ArrayList<String>(16);

		Map<String,Map<Long,List<Map<String,Member>>>> memberMap = helper.queryMemberMap(warnMap);

		Map<Long,List<Map<String,Member>>> subMemberMap = null;
		List<Map<String,Member>> subMemberList = null;
		Map<String,Member> oneMemberMap = null;
		Member member = null;

		Map<String,Object> oneData = null;

		String[] itemNumbers = null;
		String[] itemNames = null; 

		StringBuilder item = new StringBuilder();

		StringBuilder memberKey = new StringBuilder();

		Set<Long> needUnitIds = new HashSet<Long>(16);

		// The first pass only gathers model ids for the metric query below.
		for(Map.Entry<String,Map<Long,DynamicObjectCollection>> modelEntry:warnMap.entrySet()){
			modelid = helper.getModelId(modelEntry.getKey());

			needUnitIds.add(modelid);
		}

		// collect the metrics of currency and non-monetary type, which need a unit
		if(!needUnitIds.isEmpty()){
			QFilter qf = new QFilter("model","in",needUnitIds);

			qf.and("datatype","in",Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(),MetricDataTypeEnum.NONMONETARY.getIndex()));

			try(DataSet ds = QueryServiceHelper.queryDataSet("queryMetric", "epm_metricmembertree", "id", 
					qf.toArray(), null)){
				// needUnitIds is reused: from here on it holds the ids of currency and
				// non-monetary metrics, no longer model ids.
				needUnitIds.clear();

				ds.forEach(f->{ needUnitIds.add(f.getLong("id")); });
			}
		}

		boolean isleaf = true;

		for(Map.Entry<String,Map<Long,DynamicObjectCollection>> modelEntry:warnMap.entrySet()){


			modelid = helper.getModelId(modelEntry.getKey());

			bussmodelid = helper.getBussModelId(modelEntry.getKey());

			cachehelper = ModelCacheContext.getOrCreate(modelid);

			itemDimNumber.clear();
			itemDimName.clear();

			itemDimNumber.add(SysDimensionEnum.Entity.getNumber());

			// Column headings fall back to the dimension number when the name is empty.
			if(StringUtils.isEmpty(SysDimensionEnum.Entity.getChineseName())){
				itemDimName.add(SysDimensionEnum.Entity.getNumber());
			}else{
				itemDimName.add(SysDimensionEnum.Entity.getChineseName());
			}

			itemDimNumber.add(SysDimensionEnum.Account.getNumber());

			if(StringUtils.isEmpty(SysDimensionEnum.Account.getChineseName())){
				itemDimName.add(SysDimensionEnum.Account.getNumber());
			}else{
				itemDimName.add(SysDimensionEnum.Account.getChineseName());
			}

			// A business model id narrows the columns to that model's dimensions; without one,
			// every dimension of the model is used.
			dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList()
					: cachehelper.getDimensionListByBusModel(bussmodelid);

			if(dimensions == null || dimensions.isEmpty()){
				continue;
			}

			for(Dimension dim:dimensions){

				if(BgDimensionServiceHelper.hasUserDefinedDimension(dim)){
					itemDimNumber.add(dim.getNumber());

					if(StringUtils.isEmpty(dim.getName())){
						itemDimName.add(dim.getNumber());
					}else{
						itemDimName.add(dim.getName());
					}
				}
			}

			// Clearing both per model keeps merging within a model; subDatas has been copied into
			// warnDatas before the next clear.
			subDatas.clear();
			subDataMap.clear();

			subMemberMap = memberMap.get(modelEntry.getKey());

			if(subMemberMap == null || subMemberMap.isEmpty()){
				log.info("budget-control-warning-log : not-found-subMemberMap = "+modelEntry.getKey());
				continue;
			}

			for(Map.Entry<Long,DynamicObjectCollection> docEntry:modelEntry.getValue().entrySet()){

				subMemberList = subMemberMap.get(docEntry.getKey());

				if(subMemberList == null || subMemberList.isEmpty()){
					log.info("budget-control-warning-log : not-found-subMemberList = "+docEntry.getKey());
					continue;
				}

				// index walks the member list across every entry of every report under this key,
				// and the loop stops once the list runs out.
				int index = 0;

				for(DynamicObject warnObj:docEntry.getValue()){

					for(DynamicObject warnEntry:warnObj.getDynamicObjectCollection("entryentity")){

						if(index > subMemberList.size()-1){
							log.info("budget-control-warning-log : subMemberList-index-out = "+index);
							break;
						}

						oneMemberMap = subMemberList.get(index++);

						memberKey.setLength(0);

						// Sorting the dimension numbers makes the key independent of map order.
						// Example: two entries with the same entity, account and user members but
						// periods M01 and M02 build the same key and land in one row.
						itemNumbers = oneMemberMap.keySet().toArray(new String[0]);

						Arrays.sort(itemNumbers);

						// rows differing only in year or period are merged into one
						for(String dimNumber:itemNumbers){

							if(SysDimensionEnum.Year.getNumber().equals(dimNumber) 
									|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) 
									|| SysDimensionEnum.Period.getNumber().equals(dimNumber)){
								continue;
							}

							if(memberKey.length()>0){
								memberKey.append(",");
							}
							memberKey.append(oneMemberMap.get(dimNumber));
						}

						if(subDataMap.containsKey(memberKey.toString())){
							oneData = subDataMap.get(memberKey.toString());
						}else{
							// Item columns are filled only when a key is first seen; later entries
							// with the same key just add their values.
							oneData = Maps.newHashMap();

							subDataMap.put(memberKey.toString(), oneData);

							subDatas.add(oneData);

							itemNumbers = new String[itemDimNumber.size()];
							itemNames = new String[itemDimNumber.size()];

							item.setLength(0);

							String accName = null;

							// The label joins non-account member names with "_" and puts the
							// account name last. Example: entity "East", user dimension "P1" and
							// account "Sales" give "East_P1_Sales". A missing member leaves empty
							// strings in the arrays and is left out of the label.
							for(int i=0;i<itemDimNumber.size();i++){

								member = oneMemberMap.get(itemDimNumber.get(i));

								itemNumbers[i] = member==null ? "":member.getNumber();
								itemNames[i] = member==null ? "":member.getName();

								if(member == null){
									continue;
								}

								if(SysDimensionEnum.Account.getNumber().equals(itemDimNumber.get(i))){
									accName = member.getName();
								}else{
									if(item.length()>0){
										item.append("_");
									}

									item.append(member.getName());
								}
							}

							if(accName != null){

								if(item.length()>0){
									item.append("_");
								}

								item.append(accName);
							}

							if(oneMemberMap.get(SysDimensionEnum.Metric.getNumber()) != null){
								metricid = oneMemberMap.get(SysDimensionEnum.Metric.getNumber()).getId();
							}
							oneData.put("item", item.toString());
							oneData.put("itemnumber", itemNumbers);

							if(isNeedName){
								oneData.put("itemname", itemNames);
							}

							if(!isMob){
								oneData.put("dimname", new ArrayList<String>(itemDimName));
							}

							// need_unit is true when the row's metric is one of the currency or
							// non-monetary metrics collected above.
							oneData.put("need_unit", needUnitIds.contains(metricid));
						}

						// Period is checked before BudgetPeriod, and an entry with neither counts
						// as a leaf. Example: type "Budget" on a member that checkIsYear accepts
						// is stored under "budgettotal".
						isleaf = true;

						if(oneMemberMap.get(SysDimensionEnum.Period.getNumber()) != null){
							isleaf = !ControlWarningRule.checkIsYear(oneMemberMap.get(SysDimensionEnum.Period.getNumber()).getNumber());
						}else if(oneMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()) != null){
							isleaf = !ControlWarningRule.checkIsYear(oneMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
						}

						for(DynamicObject warnValue:warnEntry.getDynamicObjectCollection("subentryentity")){

							String type = warnValue.getString("type")+(isleaf ? "":"total");

							// Merged entries with the same key and type overwrite each other, so
							// the last entry's value stays.
							oneData.put(type.toLowerCase(), warnValue.getBigDecimal("value"));
						}
					}

				}
			}

			Collections.sort(subDatas, new ControlWarnDataCompartor());
			warnDatas.addAll(subDatas);
		}

		return warnDatas;
	}


}
