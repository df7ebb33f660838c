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

import java.util.List;
import java.util.Map;
import java.util.Set;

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

	public List<Audit> getAuditInfobyMsgId(Long messageId) {
		throw new UnsupportedOperationException("issue 12");
	}

	public boolean messageHasFailed(Long messageId) {
		throw new UnsupportedOperationException("issue 12");
	}

	public List<GroupedMessageAudit> getFirstInternalMessages(Message message, int number) {
		throw new UnsupportedOperationException("issue 12");
	}

	public DataPage<Message> selectMessageForAudit(int startRow, int pageSize, String orderBy, Map<String, Object> likeFilters,
			Set<Integer> stateCodes, Interval received, Interval lastChange, Interval statusSignal, boolean ascending, String sedexId,
			Map<String, MemberInfo> listLikeFilters) {
		throw new UnsupportedOperationException("issue 12");
	}
}
