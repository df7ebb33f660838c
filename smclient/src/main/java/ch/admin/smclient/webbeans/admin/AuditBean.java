/*
 * Drives a paged, sortable, filterable audit list of messages and the audit trail of a single
 * message, as a conversation-scoped Seam component. getMessageList builds a PagedMessagesModel
 * only while dirty is set, and changes to sort order or page size set dirty again. The inner model
 * reads the outer bean's filter, sort and date fields on each fetchPage. It turns them into
 * like-filters, a set of state codes, date intervals and internal-message filters, then passes
 * them to AdminService.selectMessageForAudit. Status signal colours come from MessageStatusSignal
 * and determine both the state-code set and an extra last-change interval. evaluateTrailFields
 * loads one message's audit trail and outjects it as currentMessage for the trail view.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.exceptions.DateIntervalException;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.web.PagedListDataModel;
import ch.admin.smclient.webbeans.mailbox.FiledsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;
import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Interpolator;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.log.Log;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;

@Name("auditBean")
@Scope(ScopeType.CONVERSATION)
public class AuditBean {

	private static final String KEY_LISTMSGS_SELECT_ALL = "listmsgs.select.all";

	@Logger
	private Log log;

	@In
	private AdminService adminService;
	
	@In
	private MailboxService mailboxService;
	
	private List<Audit> msgAuditTrail = new ArrayList<>();

	private String filterMessageIdValue;
	
	private String filterMessageStatus;
	
	/**
	 * Starts at the default signal colour; resetFilters restores the same value.
	 */
	private String filterMessageStatusSignal = MessageStatusSignal.getDefault().getColor();
	
	private String filterSubjectValue;
	
	private String filterSenderIdValue;
	
	private String filterRecipientIdValue;
	
	private String filterMsgType;

	private String filterInternalMessageValue;
	
	/**
	 * The list initially sorts by last change, descending, because isAscending starts false.
	 */
	private String orderBy="lastChange";
	
	private boolean isAscending=false;
	
	private DataModel messageList;
	
	/**
	 * Starts true so the first getMessageList call builds the model.
	 */
	private boolean dirty=true;
	
	private int pageIndex=1;
	
	private int rowsPerPage = 10; 
	
	@Out(required=false)
	private Message currentMessage=null;
	
	@In
	User user;

	private Date receivedStartDate;

	private Date receivedToDate;

	private Date lastChangeStartDate;

	private Date lastChangeToDate;

	/**
	 * Serves as the lower bound whenever a start date is missing, and as the fallback start when
	 * an interval is invalid.
	 */
	private static final Calendar OLDEST_START_DATE = new GregorianCalendar(1900, Calendar.DECEMBER, 11);

	/**
	 * The last option uses 10000 rows under the select-all label, so "all" means pages of up to
	 * 10000 rows.
	 */
	private SelectItem[] rowsPerPageValues = new SelectItem[] {
			new SelectItem(10, "10"),
			new SelectItem(20, "20"),
			new SelectItem(30, "30"),
			new SelectItem(10000, SeamResourceBundle.getBundle().getString(KEY_LISTMSGS_SELECT_ALL))
		};

	/**
	 * Builds one option per MessageStatusSignal constant, with the colour as value and the bundle
	 * text as label.
	 */
	private SelectItem[] messageStatusSignalLabels = Arrays.stream(MessageStatusSignal.values())
			.map(ms -> new SelectItem(ms.getColor(), SeamResourceBundle.getBundle().getString(ms.getBundleKey())))
			.toArray(SelectItem[]::new);

	
	/**
	 * Gets the message list, rebuilding it if the view settings changed.
	 * 
	 * @return the list of messages
	 */
	@Begin(join=true)
	public DataModel getMessageList(){
		// Rebuilding replaces the model and its paging state, and the new model keeps the page
		// size current at this moment.
		if(dirty){
			messageList=new PagedMessagesModel(adminService, rowsPerPage, user.getMandantSedexId());
			dirty=false;
		}	
		return messageList;
	}

	/**
	 * Determine if a sort arrow should be displayed in a table column.
	 * 
	 * @return true if the given arrow direction must be displayed for the given
	 *         table column.
	 */
	public boolean showArrow(String column, boolean arrowUp) {
		// Example: when sorted ascending, showArrow(col, true) gives false and showArrow(col,
		// false) gives true. When sorted descending, the results swap.
		if (orderBy.equals(column)) {
			// column selected for ordering: display arrow active
			return isAscending ^ arrowUp;
		} else {
			// column not selected for ordering: never display arrow active
			return false;
		}
	}
	
	/**
	 * Order the messages by the given column.
	 * 
	 * @param byColumn the name of the column used to order the messages
	 */
	public void orderByColumn(String byColumn) {
		// Clicking the current sort column flips the direction, while a new column always starts
		// ascending.
		if (byColumn.equals(orderBy)) {
			// order the already sorted column : change the direction
			isAscending = !isAscending;
		} else {
			// order by a new column
			orderBy = byColumn;
			//default ascending order
			isAscending = true;
		}
		dirty=true;
	}
	
	
	
	/**
	 * Get the list of message types of the current user's mandant.
	 * 
	 * @return the list of message types of the current user's mandant
	 */
	public List<SelectItem> getMessageTypesValues() {
		// Each row holds the type at index 0 and an optional sub-type at index 1. Both are joined
		// with a space, for example "A B", which fetchPage splits back on the space.
		List<Object[]> msgTypes = mailboxService.getMessageTypes(user.getMandantSedexId(), null);
		List<SelectItem> items = new ArrayList<>();
			// The empty value means no type filter, since fetchPage ignores an empty
			// filterMsgType.
			items.add(new SelectItem("", SeamResourceBundle.getBundle().getString(KEY_LISTMSGS_SELECT_ALL)));
			for (Object[] msgType : msgTypes) {
				String messageType = (String) msgType[0];
				String menuItemValue = msgType[1] != null ? messageType + " " + msgType[1] : messageType;
				SelectItem item = new SelectItem(menuItemValue, menuItemValue);
				items.add(item);
			}
		return items;
	}
	
	/**
	 * Get the list of message statuses.
	 * 
	 * @return the list of message statuses
	 */
	public List<SelectItem> getMessageStatusValues() {
		List<String> msgStatus = mailboxService.getMessageStatuses(); 
			List<SelectItem> items = new ArrayList<>();
			// This single-argument SelectItem uses the label text as its value. fetchPage filters
			// out exactly that text, so picking it sets no state filter.
			items.add(new SelectItem(SeamResourceBundle.getBundle().getString(KEY_LISTMSGS_SELECT_ALL)));
			for (String status : msgStatus) {
				items.add(new SelectItem(status, status));
			}
		return items;
	}
	
	public List<SelectItem> getMessageStatusSignalValues() {
		List<SelectItem> items = new ArrayList<>();
		Collections.addAll(items, messageStatusSignalLabels);
		return items;
	}
	
	public int getMessageStatusCodeForText(Message message){
		return message.getCurrentState();
	}
	
	public MessageStatusSignal getMessageStatusSignal(Message message){
		Message.SimpleStatus statusSignal = Message.MessageState.valueOfCode(message.getCurrentState()).getSimpleStatus();
		// Only DELAYED splits by age. A last change at least one whole day ago gives YELLOW,
		// otherwise BLUE. TimeUnit.convert truncates, so 23 hours counts as 0 days and stays BLUE,
		// while 25 hours gives YELLOW.
		switch (statusSignal) {
		case DELAYED:
			long diff = Calendar.getInstance().getTime().getTime() - message.getLastChange().getTime();
			if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= 1) {
				return MessageStatusSignal.YELLOW;
			} else {
				return MessageStatusSignal.BLUE;
			}
		default:
			// Every other simple status maps to the first signal constant with the same simple
			// status, and throws if there is none.
			return EnumSet.allOf(MessageStatusSignal.class).stream()
					.filter(e -> e.getSimpleStatus() == statusSignal)
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No Element with simpleStatus " + statusSignal));
		}
	}
	
	/**
	 * Allow to view step of a message
	 * 
	 * @return the outcome showing the audit trail
	 */
	public String evaluateTrailFields(Message message) {
		log.debug("Get trail about {1} (id: {0})", message.getId(), message.getMessageId());
		// The trail is loaded by the internal id, and currentMessage is outjected for the
		// "showTrail" view.
		msgAuditTrail = adminService.getAuditInfoByMsgId(message.getId());	
		currentMessage = message;
		return "showTrail";
	}
	
	public boolean messageHasFailed(Long messageId) {
		return adminService.messageHasFailed(messageId);
	}
	
	/**
	 * Check if the search box is empty.
	 */
	public boolean isBoxEmpty() {
		// Reads the row count from the model last built by getMessageList.
		return this.messageList.getRowCount() <= 0;
	}
	
	/**
	 * End conversation and reset filters.
	 * @return the outcome showing the audit list
	 */
	@End
	@Begin(join=true)
	public String reset() {
		// Only filters and the page index are reset; the sort column, direction and rows per page
		// stay as they are.
		resetFilters();
	    setPageIndex(1);		
		return "listAudit";
	}

	/**
	 * Text filters become empty strings rather than null, the signal goes back to its default
	 * colour, and all four dates are cleared. fetchPage also calls this.
	 */
	private void resetFilters() {
		setFilterInternalMessageValue("");
		setFilterMessageIdValue("");
		setFilterMessageStatus("");
		setFilterMessageStatusSignal(MessageStatusSignal.getDefault().getColor());
		setFilterMsgType("");
		setFilterRecipientIdValue("");
		setFilterSenderIdValue("");
		setFilterSubjectValue("");
		setReceivedStartDate(null);
		setReceivedToDate(null);
		setLastChangeStartDate(null);
		setLastChangeToDate(null);
	}

	public List<Audit> getMsgAuditTrail() {
		return msgAuditTrail;
	}
	
	public void setMsgAuditTrail(List<Audit> msgAuditTrail) {
		this.msgAuditTrail = msgAuditTrail;
	}
	
	/**
	 * Being an inner class, the model reads the enclosing bean's filters and sort fields live at
	 * each fetch. Only the page size and sedex id are fixed at construction.
	 */
	public class PagedMessagesModel extends PagedListDataModel<Message> {
		
		private AdminService adminService;
		private String sedexId;

		public PagedMessagesModel(AdminService adminService, int pageSize, String sedexId) {
			super(pageSize);
			this.adminService=adminService;
			this.sedexId = sedexId;
		}

		@Override
		public DataPage<Message> fetchPage(int startRow, int pageSize) {

			Map<String, AdminService.MemberInfo> listLikeFilterTable = new HashMap<>();
			Map<String, Object> likeFilterTable = new HashMap<>();
			// Internal message must be set before
			if (StringUtils.isNotEmpty(filterInternalMessageValue)) {
				String tmpFilter = filterInternalMessageValue;
				
				resetFilters();
				
				filterInternalMessageValue = tmpFilter;
				String paramName="internalMessageId";
				// The two entries match the id either on GroupedMessageAudit.messageId or on its
				// message.messageId, and both use the same parameter name.
				AdminService.MemberInfo memberInfo = new AdminService.MemberInfo(GroupedMessageAudit.class.getSimpleName(), "messageId", paramName, filterInternalMessageValue);
				listLikeFilterTable.put("internalMessages", memberInfo);
				AdminService.MemberInfo subMemberInfo = new AdminService.MemberInfo(GroupedMessageAudit.class.getSimpleName(), "message.messageId", paramName, filterInternalMessageValue);
				listLikeFilterTable.put("internalSubMessages", subMemberInfo);
			}
			
			// Basic filters
			putIfNotEmpty(likeFilterTable, "messageId", filterMessageIdValue);
			// Translates the selected colour back into its MessageStatusSignal.
			MessageStatusSignal filteredStatus = MessageStatusSignal.valueOfColor(filterMessageStatusSignal);
			// message filtered by code
			putIfNotEmpty(likeFilterTable, "currentStateMsg", filterMessageStatus,
					s -> !StringUtils.equals(s, SeamResourceBundle.getBundle().getString(KEY_LISTMSGS_SELECT_ALL)));
				
			// restricted code set for SimpleStatus
			Set<Integer> filteredStatusCodeSet = getDefaultSet(filteredStatus.getSimpleStatus());
			// message filtered by status signal color
			likeFilterTable.put("currentStateMsgSignal", filterMessageStatusSignal);
			
			putIfNotEmpty(likeFilterTable, "senderId", filterSenderIdValue);
			putIfNotEmpty(likeFilterTable, "recipientId", filterRecipientIdValue);
			putIfNotEmpty(likeFilterTable, "subject", filterSubjectValue);
			if (StringUtils.isNotEmpty(filterMsgType)) {
				// "A B" sets messageType "A" and subMessageType "B"; a value without a space sets
				// only messageType.
				String[] values = filterMsgType.split(" ");
				likeFilterTable.put("messageType", values[0]);
				if(values.length > 1){
					likeFilterTable.put("subMessageType", values[1]);
				}
			}
			
			// Both user-chosen ranges get one day added to their end date, and a missing start or
			// end falls back to the oldest date or to now.
			Interval receivedDateInterval = createInterval(receivedStartDate, receivedToDate);
			Interval lastChangeInterval = createInterval(lastChangeStartDate, lastChangeToDate);
			// This is null for signals other than YELLOW and BLUE, which adds no extra time
			// restriction.
			Interval statusSignalInterval = createStatusSignalInterval(filteredStatus);

			return adminService.selectMessageForAudit(startRow, pageSize, orderBy, likeFilterTable, filteredStatusCodeSet, 
					receivedDateInterval, lastChangeInterval, statusSignalInterval,
					isAscending, sedexId, listLikeFilterTable);			
		}

		private void putIfNotEmpty(Map<String, Object> map, String key, String value) {
			// With a predicate that always passes, only emptiness decides.
			putIfNotEmpty(map, key, value, s -> true);
		}

		private void putIfNotEmpty(Map<String, Object> map, String key, String value, Predicate<String> condition) {
			if (StringUtils.isNotEmpty(value) && condition.test(value)) {
				map.put(key, value);
			}
		}

		private Interval createStatusSignalInterval(MessageStatusSignal filteredStatus) {
			// The criteria is read as a day period such as "P1D", and an empty one becomes "P0D".
			// The cutoff is now minus that many days.
			String periodStr = StringUtils.defaultIfEmpty(filteredStatus.getLastChangeCriteria(), "P0D");
			Date statusSignalLastChange = LocalDateTime.now().minus(Days.parseDays(periodStr).toPeriod()).toDate();
			// YELLOW covers everything changed up to the cutoff, and BLUE covers the cutoff until
			// now. Neither shifts the end date. Example with "P1D": YELLOW spans from the oldest
			// date to 24 hours ago.
			switch (filteredStatus) {
				case YELLOW:
					return createInterval(OLDEST_START_DATE.getTime(), statusSignalLastChange, 0);
				case BLUE:
					return createInterval(statusSignalLastChange, LocalDateTime.now().toDate(), 0);
				default:
					return null;
			}
		}

		private Interval createInterval(Date startDate, Date toDate) {
			return createInterval(startDate, toDate, 1);
		}

		private Interval createInterval(Date startDate, Date toDate, int daysToAddForToDate) {
			// A null start becomes the oldest date, and a null end becomes now; the end is then
			// moved by the given number of days.
			Date finalFrom = Optional.ofNullable(startDate).orElse(OLDEST_START_DATE.getTime());
			Date finalTo = DateUtils.addDays(Optional.ofNullable(toDate).orElseGet(() -> Calendar.getInstance().getTime()), daysToAddForToDate);
			try {
				// Joda's Interval throws IllegalArgumentException when the end lies before the
				// start. Example: start on the 10th and end on the 5th plus one day gives the 6th,
				// which is earlier than the start.
				return new Interval(finalFrom.getTime(), finalTo.getTime());
			} catch (IllegalArgumentException e) {
				// The error is shown as a faces message. The query then still runs with the widest
				// range, from the oldest date to now plus the day offset.
				DateIntervalException smcException = new DateIntervalException(startDate, toDate, e);
				String formattedErrorMessage =
						Interpolator.instance().interpolate(SeamResourceBundle.getBundle().getString(smcException.getBundleKey()), smcException.getParams());
				FacesContext.getCurrentInstance().addMessage(
						null,
						new FacesMessage(FacesMessage.SEVERITY_ERROR, formattedErrorMessage, "y" + formattedErrorMessage)
				);
				return new Interval(OLDEST_START_DATE.getTime().getTime(),
						DateUtils.addDays(Calendar.getInstance().getTime(), daysToAddForToDate).getTime());
			}
		}
		
	}

	private static Set<Integer> getDefaultSet(Message.SimpleStatus statusSignal) {
		// Collects the codes of all MessageState constants whose simple status equals the given
		// one.
		return EnumSet.allOf(Message.MessageState.class).stream()
			.filter(ms -> ms.getSimpleStatus().equals(statusSignal))
			.map(Message.MessageState::getCode)
			.collect(Collectors.toSet());
	}

	public static Date getBackTime(FiledsHelper.DateInterval interval){
        // Returns now moved back by the given interval; any other value moves back 100 years.
        Calendar cal=GregorianCalendar.getInstance();
        switch (interval) { 
        case DAY: 
              cal.add(Calendar.DAY_OF_YEAR,   -1); 
              break;
        case WEEK:
              cal.add(Calendar.WEEK_OF_YEAR,   -1); 
              break;
        case WEEK2:
              cal.add(Calendar.WEEK_OF_YEAR,   -2); 
              break;
        case MONTH:
              cal.add(Calendar.MONTH,   -1); 
              break;
        case YEAR:
              cal.add(Calendar.YEAR,   -1); 
              break;
        default: 
              cal.add(Calendar.YEAR,   -100); 
              break;
        } 
        return cal.getTime();
	}

	/**
	 * If there is no submessage, return the single message.
	 */
	public List<GroupedMessageAudit> getFirstInternalMessages(Message message, int numberOfMessage) {
		List<GroupedMessageAudit> result;

		// When the message has no internal messages, a GroupedMessageAudit wrapping the message
		// itself is appended. The view then always has at least that row. This requires the
		// service to return a modifiable list.
		if (message.getInternalMessages().isEmpty()) {
			result = adminService.getFirstInternalMessages(message, numberOfMessage);
			// In order to enable view, if there is only one message
            GroupedMessageAudit singleMessageAudit = new GroupedMessageAudit(message, message.getMessageId());
			result.add(singleMessageAudit);
		} else {
			result = adminService.getFirstInternalMessages(message, numberOfMessage);
		}

		return result;
	}

	/**
	 * @return the filterSubjectValue
	 */
	public String getFilterSubjectValue() {
		return filterSubjectValue;
	}

	/**
	 * @param filterSubjectValue the filterSubjectValue to set
	 */
	public void setFilterSubjectValue(String filterSubjectValue) {
		// Filter setters do not set dirty. The model reads the filters at each fetchPage, so a new
		// value applies at the next page fetch without rebuilding.
		this.filterSubjectValue = filterSubjectValue;
	}

	/**
	 * @return the filterSenderIdValue
	 */
	public String getFilterSenderIdValue() {
		return filterSenderIdValue;
	}

	/**
	 * @param filterSenderIdValue the filterSenderIdValue to set
	 */
	public void setFilterSenderIdValue(String filterSenderIdValue) {
		this.filterSenderIdValue = filterSenderIdValue;
	}

	/**
	 * @return the filterRecipientIdValue
	 */
	public String getFilterRecipientIdValue() {
		return filterRecipientIdValue;
	}

	/**
	 * @param filterRecipientIdValue the filterRecipientIdValue to set
	 */
	public void setFilterRecipientIdValue(String filterRecipientIdValue) {
		this.filterRecipientIdValue = filterRecipientIdValue;
	}

	/**
	 * @return the filterMsgType
	 */
	public String getFilterMsgType() {
		return filterMsgType;
	}

	/**
	 * @param filterMsgType the filterMsgType to set
	 */
	public void setFilterMsgType(String filterMsgType) {
		this.filterMsgType = filterMsgType;
	}

	/**
	 * @return the filterMessageIdValue
	 */
	public String getFilterMessageIdValue() {
		return filterMessageIdValue;
	}

	/**
	 * @param filterMessageIdValue the filterMessageIdValue to set
	 */
	public void setFilterMessageIdValue(String filterMessageIdValue) {
		this.filterMessageIdValue = filterMessageIdValue;
	}

	/**
	 * @return the rowsPerPageValues
	 */
	public SelectItem[] getRowsPerPageValues() {
		return rowsPerPageValues;
	}

	/**
	 * @param optionValues the rowsPerPageValues to set
	 */
	public void setRowsPerPageValues(SelectItem[] optionValues) {
		this.rowsPerPageValues = optionValues;
		// Marks the model for rebuilding on the next getMessageList.
		this.dirty=true;
	}

	/**
	 * @return the rowsPerPage
	 */
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	/**
	 * @param rowsPerPage the rowsPerPage to set
	 */
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
		// Marking dirty makes the next getMessageList build a model with this page size.
		this.dirty=true;
	}

	/**
	 * @return the filterMessageStatus
	 */
	public String getFilterMessageStatus() {
		return filterMessageStatus;
	}

	public String getFilterMessageStatusSignal() {
		return filterMessageStatusSignal;
	}

	/**
	 * @param filterMessageStatus the filterMessageStatus to set
	 */
	public void setFilterMessageStatus(String filterMessageStatus) {
		this.filterMessageStatus = filterMessageStatus;
	}

	public void setFilterMessageStatusSignal(String filterMessageStatusSignal) {
		this.filterMessageStatusSignal = filterMessageStatusSignal;
	}

	/**
	 * @return the currentMessage
	 */
	public Message getCurrentMessage() {
		return currentMessage;
	}

	/**
	 * @param currentMessage the currentMessage to set
	 */
	public void setCurrentMessage(Message currentMessage) {
		this.currentMessage = currentMessage;
	}

	/**
	 * @param pageIndex the pageIndex to set
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * @return the pageIndex
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return the filterInternalMessageValue
	 */
	public String getFilterInternalMessageValue() {
		return filterInternalMessageValue;
	}

	/**
	 * @param filterInternalMessageValue the filterInternalMessageValue to set
	 */
	public void setFilterInternalMessageValue(String filterInternalMessageValue) {
		this.filterInternalMessageValue = filterInternalMessageValue;
	}

	public Date getReceivedStartDate() {
		return receivedStartDate;
	}

	public void setReceivedStartDate(Date receivedStartDate) {
		this.receivedStartDate = receivedStartDate;
	}

	public Date getReceivedToDate() {
		return receivedToDate;
	}

	public void setReceivedToDate(Date receivedToDate) {
		this.receivedToDate = receivedToDate;
	}

	public Date getLastChangeStartDate() {
		return lastChangeStartDate;
	}

	public void setLastChangeStartDate(Date lastChangeStartDate) {
		this.lastChangeStartDate = lastChangeStartDate;
	}

	public Date getLastChangeToDate() {
		return lastChangeToDate;
	}

	public void setLastChangeToDate(Date lastChangeToDate) {
		this.lastChangeToDate = lastChangeToDate;
	}

}
