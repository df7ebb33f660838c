package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.service.LDAPProperties;
import ch.admin.smclient.util.ServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Interval;

/**
 * Users and roles, and the audit of a mandant's messages.
 */
public class AdminService {

	/**
	 * A like-filter over a member of a related entity: entity and member name what is compared,
	 * paramName names the query parameter that holds the value.
	 */
	public static class MemberInfo {

		private final String entity;

		private final String member;

		private final String paramName;

		private final String value;

		public MemberInfo(String entity, String member, String paramName, String value) {
			this.entity = entity;
			this.member = member;
			this.paramName = paramName;
			this.value = value;
		}

		public String getEntity() {
			return entity;
		}

		public String getMember() {
			return member;
		}

		public String getParamName() {
			return paramName;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * The mandant's user of that name, or null.
	 */
	public User getUserByName(String name, String sedexId) {
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select u from User u where u.username = :name and u.mandant.sedexId = :sedexId", User.class)
				.setParameter("name", name).setParameter("sedexId", sedexId).getResultList().stream().findFirst().orElse(null));
	}

	/**
	 * The user of that name who holds the SuperUser role, or null.
	 */
	public User getSuperUser(String name) {
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select u from User u join u.role r where u.username = :name and r.name = :role", User.class)
				.setParameter("name", name).setParameter("role", LDAPProperties.DEFAULT_SUPERUSER_ROLE).getResultList().stream()
				.findFirst().orElse(null));
	}

	public List<Role> selectAllRoles() {
		return ServicesUtil.getComponent(ContextInitializationHelper.class)
				.transaction(em -> em.createQuery("select r from Role r order by r.name", Role.class).getResultList());
	}

	public List<User> selectAllUsers(String sedexId) {
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select u from User u where u.mandant.sedexId = :sedexId order by u.username", User.class)
				.setParameter("sedexId", sedexId).getResultList());
	}

	/**
	 * Inserts a new user or updates an existing one, with the password it holds (already hashed).
	 */
	public void updateUser(User user) {
		ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em.merge(user));
	}

	public void deleteUsers(List<Long> ids) {
		ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			for (Long id : ids) {
				User user = em.find(User.class, id);
				if (user != null) {
					em.remove(user);
				}
			}
			return null;
		});
	}

	/**
	 * The message's audits, oldest first.
	 */
	public List<Audit> getAuditInfoByMsgId(Long messageId) {
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select a from Audit a where a.message.id = :id order by a.date, a.id", Audit.class)
				.setParameter("id", messageId).getResultList());
	}

	/**
	 * Whether the message ever was in the FAILED state.
	 */
	public boolean messageHasFailed(Long messageId) {
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select count(a) from Audit a where a.message.id = :id and a.state = :failed", Long.class)
				.setParameter("id", messageId).setParameter("failed", Message.MessageState.FAILED.getCode()).getSingleResult() > 0);
	}

	/**
	 * The first internal messages of the message, in the order they were recorded, as a list the
	 * caller may extend.
	 */
	public List<GroupedMessageAudit> getFirstInternalMessages(Message message, int number) {
		return new ArrayList<>(ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select g from GroupedMessageAudit g where g.message.id = :id order by g.id", GroupedMessageAudit.class)
				.setParameter("id", message.getId()).setMaxResults(number).getResultList()));
	}

	/**
	 * One page of the mandant's messages, and the number of all that match, ordered by the member
	 * orderBy (then by id).
	 * <ul>
	 * <li>likeFilters: messageId, senderId, recipientId, subject, messageType and subMessageType
	 * match when the member contains the value, ignoring case; currentStateMsg is a MessageState name
	 * that the current state must equal. Other keys (currentStateMsgSignal) are not members: the
	 * signal comes as stateCodes.</li>
	 * <li>stateCodes: the current state must be one of them; an empty set (the signal "all")
	 * restricts nothing.</li>
	 * <li>received and lastChange restrict those dates, statusSignal restricts lastChange too; a null
	 * interval restricts nothing.</li>
	 * <li>listLikeFilters: a message matches when any of them (they share one parameter) finds a
	 * MemberInfo entity row of it, i.e. a GroupedMessageAudit g with g.message = the message, whose
	 * member contains the value, ignoring case. "internalMessages" (member messageId) finds a message
	 * by the ID of one of its internal messages, "internalSubMessages" (member message.messageId) a
	 * message that has internal messages by its own ID.</li>
	 * </ul>
	 */
	public DataPage<Message> selectMessageForAudit(int startRow, int pageSize, String orderBy, Map<String, Object> likeFilters,
			Set<Integer> stateCodes, Interval received, Interval lastChange, Interval statusSignal, boolean ascending, String sedexId,
			Map<String, MemberInfo> listLikeFilters) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder where = new StringBuilder(" from Message m where m.mandant.sedexId = :sedexId");
		params.put("sedexId", sedexId);
		for (String member : new String[] { "messageId", "senderId", "recipientId", "subject", "messageType", "subMessageType" }) {
			if (likeFilters.containsKey(member)) {
				where.append(" and lower(m.").append(member).append(") like :").append(member);
				params.put(member, "%" + StringUtils.lowerCase(likeFilters.get(member).toString()) + "%");
			}
		}
		if (likeFilters.containsKey("currentStateMsg")) {
			where.append(" and m.currentState = :currentStateMsg");
			params.put("currentStateMsg", Message.MessageState.valueOf(likeFilters.get("currentStateMsg").toString()).getCode());
		}
		if (!stateCodes.isEmpty()) {
			where.append(" and m.currentState in :stateCodes");
			params.put("stateCodes", stateCodes);
		}
		String[] members = { "received", "lastChange", "lastChange" };
		Interval[] intervals = { received, lastChange, statusSignal };
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i] != null) {
				where.append(" and m.").append(members[i]).append(" >= :from").append(i).append(" and m.").append(members[i]).append(" < :to").append(i);
				params.put("from" + i, intervals[i].getStart().toDate());
				params.put("to" + i, intervals[i].getEnd().toDate());
			}
		}
		String or = " and (";
		for (MemberInfo info : listLikeFilters.values()) {
			where.append(or).append("m in (select g.message from ").append(info.getEntity()).append(" g where lower(g.")
					.append(info.getMember()).append(") like :").append(info.getParamName()).append(')');
			params.put(info.getParamName(), "%" + StringUtils.lowerCase(info.getValue()) + "%");
			or = " or ";
		}
		if (!listLikeFilters.isEmpty()) {
			where.append(')');
		}
		String direction = ascending ? " asc" : " desc";
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			TypedQuery<Long> count = em.createQuery("select count(m)" + where, Long.class);
			TypedQuery<Message> page = em.createQuery("select m" + where + " order by m." + orderBy + direction + ", m.id" + direction,
					Message.class);
			params.forEach((name, value) -> {
				count.setParameter(name, value);
				page.setParameter(name, value);
			});
			return new DataPage<>(count.getSingleResult().intValue(), startRow,
					page.setFirstResult(startRow).setMaxResults(pageSize).getResultList());
		});
	}
}
