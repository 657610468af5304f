package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.Member;

/**
 * A dimension mapping of a control scheme: which budget member a bill value (by number or id)
 * stands for. Stored as entity "eb_bgitemmapping" with rows in "entryentity"
 * (srcid, srcnumber, member).
 */
public class BgItemMapping {

	public static final String ENTITY = "eb_bgitemmapping";

	/**
	 * The member id, number and name read here are the fields load reads from each row's member.
	 */
	private static final String FIELDS = "id,number,name,entryentity.srcid,entryentity.srcnumber,entryentity.member.id,entryentity.member.number,entryentity.member.name";

	/**
	 * One row of a mapping.
	 */
	public static class Item {
		private final Long srcId;
		private final String srcNumber;
		private final Long memberId;
		private final String memberNumber;
		private final String memberName;

		public Item(Long srcId, String srcNumber, Long memberId, String memberNumber, String memberName) {
			this.srcId = srcId;
			this.srcNumber = srcNumber;
			this.memberId = memberId;
			this.memberNumber = memberNumber;
			this.memberName = memberName;
		}

		public Long getSrcId() {
			return srcId;
		}

		public String getSrcNumber() {
			return srcNumber;
		}

		public Long getMemberId() {
			return memberId;
		}

		public String getMemberNumber() {
			return memberNumber;
		}

		public String getMemberName() {
			return memberName;
		}

		/**
		 * A new member object for the mapped budget member.
		 */
		public Member toMember() {
			return new Member(memberId, memberName, memberNumber);
		}
	}

	private Long id;
	private String number;
	private final List<Item> child = new ArrayList<>(16);

	public BgItemMapping(Long id, String number) {
		this.id = id;
		this.number = number;
	}

	/**
	 * The mappings with the given ids, by id.
	 */
	public static Map<Long, BgItemMapping> load(Set<Long> ids) {
		// A null or empty ids set gives an empty map without querying.
		Map<Long, BgItemMapping> mappings = new LinkedHashMap<>(ids == null ? 1 : ids.size());
		if (ids == null || ids.isEmpty()) {
			return mappings;
		}
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ENTITY, FIELDS, new QFilter("id", "in", ids).toArray());
		if (objs == null) {
			return mappings;
		}
		// Ids with no stored mapping get no entry in the result.
		for (DynamicObject obj : objs.values()) {
			BgItemMapping mapping = new BgItemMapping(obj.getLong("id"), obj.getString("number"));
			DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
			if (rows != null) {
				for (DynamicObject row : rows) {
					DynamicObject member = row.getDynamicObject("member");
					// Rows without a target member are skipped, so find never returns a row whose
					// member is null.
					if (member == null) {
						continue;
					}
					mapping.getChild().add(new Item(row.getLong("srcid"), row.getString("srcnumber"),
							member.getLong("id"), member.getString("number"), member.getString("name")));
				}
			}
			mappings.put(mapping.getId(), mapping);
		}
		return mappings;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public List<Item> getChild() {
		return child;
	}

	/**
	 * The row for a bill value: by number when hasNumber, else by id; null when none matches.
	 */
	public Item find(boolean hasNumber, Long srcId, String srcNumber) {
		// When a source value appears in two rows, the first row wins.
		for (Item item : child) {
			// A null srcNumber or srcId never matches, even a row whose source value is also null.
			if (hasNumber ? srcNumber != null && srcNumber.equals(item.getSrcNumber())
					: srcId != null && srcId.equals(item.getSrcId())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Bill value number to the id of the budget member it maps to, for the numbers that map.
	 */
	public Map<String, Long> getMemberIdsByNumberSet(Set<String> numbers) {
		Map<String, Long> ids = new HashMap<>(numbers == null ? 1 : numbers.size());
		if (numbers == null) {
			return ids;
		}
		// Numbers with no row are left out. When two rows share a number, put keeps the later
		// row's member id.
		for (Item item : child) {
			if (numbers.contains(item.getSrcNumber())) {
				ids.put(item.getSrcNumber(), item.getMemberId());
			}
		}
		return ids;
	}
}
