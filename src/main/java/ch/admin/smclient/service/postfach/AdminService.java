package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.StatusCode;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

/**
 * Data access for audit information, users and roles.
 */
@Name("adminService")
@AutoCreate
public class AdminService {

	@Logger
	Log log;

	@In
	EntityManager entityManager;

	private static final String SELECT_ALL_ROLE = "FROM Role role ORDER BY role.name";
	/**
	 * The outer join keeps users without any role while excluding SuperUser users.
	 */
	private static final String SELECT_ALL_USER = "select distinct user FROM User user left outer join " +
		"fetch user.role ur  where user.mandant.sedexId = :sedexId and (ur.name != 'SuperUser' or ur is null) " +
		"ORDER BY user.username";
	/**
	 * Ordering by id after the timestamp keeps entries with equal timestamps in a stable order.
	 */
	public static final String SELECT_AUDIT_BY_MSG_ID = "FROM Audit audit WHERE audit.message.id = :message_id " +
		"ORDER BY audit.smTimeStamp, audit.id";

	/**
	 * Describes one subquery filter: objectName serves as both entity and alias, fieldName is the
	 * matched property, paramName the bound parameter, and filterValue is wrapped in "%" for a
	 * contains match.
	 */
	public class MemberInfo {
		public String objectName;
		public String fieldName;
		public String paramName;
		public String filterValue;

		public MemberInfo(String objectName, String fieldName, String paramName, String filterValue) {
			this.objectName = objectName;
			this.fieldName = fieldName;
			this.paramName = paramName;
			this.filterValue = filterValue;
		}
	}

	/**
	 * Audit information for one message.
	 * 
	 * @param messageId
	 *            - message id for which audit info will be selected
	 * @return - audit informations for given message id
	 */
	public List<Audit> getAuditInfobyMsgId(Long messageId) {
		log.debug("Loading audit info for msg: {0}", messageId);
		Query querySelect = entityManager.createQuery(SELECT_AUDIT_BY_MSG_ID);
		querySelect.setParameter("message_id", messageId);

		return querySelect.getResultList();
	}

	/**
	 * Select all Role from the database in order to populate the drop down
	 * 
	 * @return List<Role>
	 */
	public List<Role> selectAllRoles() {
		log.debug("Loading roles");
		Query query = entityManager.createQuery(SELECT_ALL_ROLE);
		return query.getResultList();
	}

	/**
	 * Select all User from a mandant
	 * 
	 * @return List<User> users
	 */
	public List<User> selectAllUsers(String sedexId) {
		log.debug("Loading users");
		Query query = entityManager.createQuery(SELECT_ALL_USER);
		query.setParameter("sedexId", sedexId);
		return query.getResultList();
	}

	/**
	 * If user exists, update the user else create new user
	 * 
	 * @param user
	 *            to add or update in database
	 **/
	public void updateUser(User user) {
		// getUserById gives null for a null id, and so a user without an id is created rather
		// than updated.
		User toUpdate = getUserById(user.getId());
		if (toUpdate != null) {
			log.debug("Updating user {0} for mandant {1}", toUpdate.getUsername(), user.getMandantSedexId());
			toUpdate.setDefaultLanguage(user.getDefaultLanguage());
			toUpdate.setFirstname(user.getFirstname());
			toUpdate.setLastname(user.getLastname());
			toUpdate.setUsername(user.getUsername());
			// An empty password or a null role keeps the stored value, while the mandant is always
			// overwritten, even with null.
			if(StringUtils.isNotEmpty(user.getPassword())){
				toUpdate.setPassword(user.getPassword());
			}
			if(user.getRole() != null){
				toUpdate.setRole(user.getRole());
			}
			toUpdate.setMandant(user.getMandant());
			entityManager.persist(toUpdate);
		} else {
			log.debug("create new user {0} for mandant {1}", user.getUsername(), user.getMandantSedexId());
			entityManager.persist(user);
		}
	}

	/**
	 * Get Role by id
	 * 
	 * @param id
	 * @return Role
	 */
	public Role getRoleById(Long id) {
		// Both a missing row and any exception from find give null.
		try {
			return entityManager.find(Role.class, id);
		} catch (Exception ex) {
			log.debug("No Role with Id {0} found", id);
			return null;
		}
	}

	/**
	 * Get User by id
	 * 
	 * @param id
	 * @return User
	 */
	public User getUserById(Long id) {
		// A null id (a user not stored yet) is not handed to find, which would mark the
		// transaction for rollback.
		try {
			return id == null ? null : entityManager.find(User.class, id);
		} catch (Exception ex) {
			log.debug("No User with Id {0} found", id);
			return null;
		}
	}

	/**
	 * Select distinct user/user group information by name
	 * 
	 * @param name
	 * @return User
	 */
	public User getUserByName(String name, String sedexId) {
		Query query = entityManager.createQuery("FROM User user " +
			"WHERE user.username = :username and user.mandant.sedexId = :sedexId " +
			"and user.mandant.active = true");
		query.setParameter("username", name);
		query.setParameter("sedexId", sedexId);
		List<User> users = query.getResultList();
		if (users.size() > 0) {
			return users.get(0);
		} else {
			log.debug("No User with name {0} found", name);
			return null;
		}
	}

	/**
	 * Select distinct user with Super User role information by name
	 * 
	 * @param name
	 * @return User
	 */
	public User getSuperUser(String name) {
		// Only users without a mandant qualify.
		Query query = entityManager.createQuery("FROM User u WHERE (from Role r where r.name = 'SuperUser') member of u.role AND u.mandant = null AND u.username = :username");
		query.setParameter("username", name);
		List<User> users = query.getResultList();
		if (users.size() > 0) {
			return users.get(0);
		} else {
			log.debug("No User with name {0} found", name);
			return null;
		}
	}

	/**
	 * Delete user at the user list
	 */
	public void deleteUsers(List<Long> ids) {
		for (Long id : ids) {
			User toDelete = getUserById(id);
			entityManager.remove(toDelete);
		}
	}

	/**
	 * Method extracts from the database the message definition that will be
	 * shown on the audit screen.
	 * 
	 * @param first
	 *            - first result index
	 * @return the requested page of messages
	 */
	public DataPage<Message> selectMessageForAudit(
		int first, int numberOfResults,
		String sortedByColumn,
		Map<String, Object> likeFilter,
		Date newerThan,
		Date lastChange,
		boolean isAcs,
		String sedexId,
		Map<String, MemberInfo> listLikeFilterTable) {

		// "1=1" lets every following filter start with " AND ", and the sedex id condition is
		// always applied.
		StringBuilder sqlSelectQuery = new StringBuilder(
			"SELECT message FROM Message message WHERE 1=1 " +
				"and message.mandant.sedexId = :sedexId");

		// check if should use the like filter
		boolean isLikeFilter = (likeFilter != null && likeFilter.size() > 0);
		// check if should use the list like filter
		boolean isListLikeFilter = (listLikeFilterTable != null && !listLikeFilterTable.isEmpty());
		StringBuilder sqlFilter = new StringBuilder(); // used to filter data
														// itself

		// set filter values
		if (isLikeFilter) {
			Iterator<String> keys = likeFilter.keySet().iterator();
			while (keys.hasNext()) {
				// Keys are used as the property path and, with dots as underscores, the parameter
				// name, so they are checked before going into the query text.
				String filterColumn = checkPath(keys.next());
				sqlFilter.append(" AND message.").append(filterColumn);
				sqlFilter.append(" LIKE :").append(filterColumn.replace('.', '_'));
			}
		}

		if (isListLikeFilter) {
			Iterator<Map.Entry<String, MemberInfo>> entries = listLikeFilterTable.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, MemberInfo> entry = entries.next();
				// For example objectName "Att", fieldName "name", paramName "p1" and key
				// "attachments" give " AND (from Att Att where Att.name like :p1 AND
				// Att.message.mandant.sedexId = :sedexId) member of message.attachments".
				sqlFilter.append(" AND (from ");
				MemberInfo value = entry.getValue();
				String objectName = checkPath(value.objectName);
				String fieldName = checkPath(value.fieldName);
				String paramName = checkPath(value.paramName);
				String memberPath = checkPath(entry.getKey());
				sqlFilter.append(objectName + " " + objectName);
				sqlFilter.append(" where ");
				sqlFilter.append(objectName + "." + fieldName);
				sqlFilter.append(" like :").append(paramName);
				sqlFilter.append(" AND ");
				sqlFilter.append(objectName + ".message.mandant.sedexId = :sedexId");
				sqlFilter.append(") member of message.");
				sqlFilter.append(memberPath);
			}
		}

		if (newerThan != null) {
			sqlFilter.append(" AND message.receivedDate > :oldestMessage");
		}

		if (lastChange != null) {
			sqlFilter.append(" AND message.lastChange > :oldestlastChange ");
		}

		// The count and select queries share this filter, so setAuditQueryParams must bind exactly
		// the parameters it declares.
		sqlSelectQuery.append(sqlFilter);

		// A null or empty sort column throws in checkPath.
		sqlSelectQuery.append(" ORDER BY message.").append(checkPath(sortedByColumn));

		if (!isAcs) {
			// if sorting is descending add this to the query
			sqlSelectQuery.append(" DESC");
		}

		log.debug("select query {0}", sqlSelectQuery);

		// clear persistence content
		entityManager.clear();

		StringBuilder sqlCountQuery = new StringBuilder(
			"SELECT COUNT(*) FROM Message message WHERE 1=1 " +
				"and message.mandant.sedexId = :sedexId");

		sqlCountQuery.append(sqlFilter);

		Query queryCount = entityManager.createQuery(sqlCountQuery.toString());

		setAuditQueryParams(queryCount, likeFilter, newerThan, lastChange, sedexId, listLikeFilterTable, isLikeFilter,
			isListLikeFilter);

		// The total is counted without paging so that DataPage knows the full result size.
		int dataSize = ((Long) queryCount.getResultList().get(0)).intValue();

		// prepare and execute query
		Query querySelect = entityManager.createQuery(sqlSelectQuery.toString());

		setAuditQueryParams(querySelect, likeFilter, newerThan, lastChange, sedexId, listLikeFilterTable, isLikeFilter,
			isListLikeFilter);

		querySelect.setFirstResult(first);
		querySelect.setMaxResults(numberOfResults);

		@SuppressWarnings("unchecked")
		List<Message> messages = querySelect.getResultList();

		return new DataPage<Message>(dataSize, first, messages);
	}

	/**
	 * Each dot-separated part must be a Java identifier. The limit of -1 keeps empty parts, so
	 * "mandant.sedexId" passes while "a..b", "a." or "name desc" throw.
	 */
	private static String checkPath(String path) {
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("invalid property path: " + path);
		}
		for (String part : path.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				throw new IllegalArgumentException("invalid property path: " + path);
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					throw new IllegalArgumentException("invalid property path: " + path);
				}
			}
		}
		return path;
	}

	private void setAuditQueryParams(
		Query query,
		Map<String, Object> likeFilter,
		Date newerThan,
		Date lastChange,
		String sedexId,
		Map<String, MemberInfo> listLikeFilterTable,
		boolean isLikeFilter,
		boolean isListLikeFilter) {
		query.setParameter("sedexId", sedexId);

		if (isLikeFilter) {
			Iterator<String> keys = likeFilter.keySet().iterator();
			while (keys.hasNext()) {
				String filterColumn = keys.next();
				Object filterValue = likeFilter.get(filterColumn);
				// A null value becomes "%null%" through string concatenation.
				query.setParameter(filterColumn.replace('.', '_'), "%" + filterValue + "%");
			}
		}
		if (isListLikeFilter) {
			Iterator<Map.Entry<String, MemberInfo>> entries = listLikeFilterTable.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, MemberInfo> entry = entries.next();
				// A paramName equal to a likeFilter key or to "sedexId" overwrites the value bound
				// earlier.
				String paramName = entry.getValue().paramName;
				Object filterValue = entry.getValue().filterValue;
				query.setParameter(paramName, "%" + filterValue + "%");
			}
		}

		if (newerThan != null) {
			query.setParameter("oldestMessage", newerThan);
		}

		if (lastChange != null) {
			query.setParameter("oldestlastChange", lastChange);
		}
	}

	/**
	 * Returns the first <code>numberOfMessage</code> messages which caused the
	 * message to be grouped
	 * 
	 * @param message A grouped message
	 * @param numberOfMessage The max number we want to be retrieved.
	 * @return The list of messages linked to this grouped message.
	 */
	@SuppressWarnings("unchecked")
	public List<GroupedMessageAudit> getFirstInternalMessages(Message message, int numberOfMessage) {
		String queryString = "from GroupedMessageAudit gm where gm.message = :message";
		Query query = entityManager.createQuery(queryString);
		query.setParameter("message", message);
		// Zero or a negative number means no limit.
		if (numberOfMessage > 0) {
			query.setMaxResults(numberOfMessage);
		}
		return query.getResultList();
	}

	/**
	 * Verify if a message has failed or not.
	 * 
	 * @param messageId
	 * @return true if the message has failed, false otherwise
	 */
	public boolean messageHasFailed(Long messageId) {
		Query query = entityManager.createNamedQuery("audit.failedState");
		query.setParameter("messageId", messageId);
		// The query is bound to the message text, so changing that text in StatusCode changes
		// which audits count as failed.
		query.setParameter("protocolTimedOut", StatusCode.TIMEOUT_PROTOCOL_RECEIPT.getMessage());
		List<Audit> audits = query.getResultList();
		return !audits.isEmpty();
	}

}
