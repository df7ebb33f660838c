/*
 * Tests the audit screen's list, filters, status signals, ordering and trail through AuditBean.
 * createMessages stores thirteen messages once: twelve for the sample mandant, and msg-12 for a
 * second mandant that no list may show. msg-0 to msg-3 then get a second audited state, msg-2's
 * last change is moved back, and msg-4 gets two grouped messages. call opens a fresh session and
 * request with USER in the session, fetches auditBean and closes both again, so no filter or
 * ordering carries over from one call to the next.
 */
package ch.admin.smclient.webbeans.admin;

import static ch.admin.smclient.model.Message.MessageState.DELETE;
import static ch.admin.smclient.model.Message.MessageState.FAILED;
import static ch.admin.smclient.model.Message.MessageState.RECEIVED;
import static ch.admin.smclient.model.Message.MessageState.RESEND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.process.AuditTrail;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.time.DateUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audit screen over twelve messages of the sample mandant: msg-0 failed, msg-1 resent now
 * (blue), msg-2 resent three days ago (yellow), msg-3 deleted, msg-4 holds two internal messages.
 */
class AuditBeanTest {

	/**
	 * Only its mandant is set. The bean lists the messages of this mandant.
	 */
	private static final User USER = new User();

	private static final List<Message> MESSAGES = new ArrayList<>();

	@BeforeAll
	static void createMessages() throws Exception {
		TestHome.create();
		Component.scan();
		ContextInitializationHelper cih = ServicesUtil.getComponent(ContextInitializationHelper.class);
		AuditTrail trail = ServicesUtil.getComponent(AuditTrail.class);
		List<Mandant> mandants = new ArrayList<>();
		for (String sedexId : new String[] { TestHome.SEDEX_ID, "T2-000002-1" }) {
			mandants.add(cih.transaction(em -> {
				Mandant mandant = new Mandant();
				mandant.setSedexId(sedexId);
				em.persist(mandant);
				return mandant;
			}));
		}
		USER.setMandant(mandants.get(0));
		for (int i = 0; i < 13; i++) {
			Message message = new Message();
			// i / 12 is 0 for msg-0 to msg-11 and 1 for msg-12, which puts msg-12 under the second
			// mandant.
			message.setMandant(mandants.get(i / 12));
			message.setMessageId("msg-" + i);
			// The subject letter follows the index, so msg-0 is "Subject a" and subject order
			// matches index order.
			message.setSubject("Subject " + (char) ('a' + i));
			// msg-0 to msg-2 come from a T9 sender, the rest from a T2 sender.
			message.setSenderId(i < 3 ? "T9-000009-9" : "T2-000002-2");
			// msg-5 is the only message with another recipient.
			message.setRecipientId(i == 5 ? "T3-000003-3" : TestHome.SEDEX_ID);
			// msg-0 to msg-3 are type 1002 and the rest 1001, all with subtype 000101.
			message.setMessageType(i < 4 ? "1002" : "1001");
			message.setSubMessageType("000101");
			// Received i days ago, so msg-0 is the newest.
			message.setReceived(DateUtils.addDays(new Date(), -i));
			// The message that persistMessage returns is kept in place of the unsaved one, so
			// later steps use its ID.
			MESSAGES.add(trail.persistMessage(message, RECEIVED, "import", null));
		}
		// Second states for msg-0 to msg-3: failed, resent, resent, deleted.
		Message.MessageState[] states = { FAILED, RESEND, RESEND, DELETE };
		for (int i = 0; i < states.length; i++) {
			MESSAGES.set(i, trail.persistMessage(MESSAGES.get(i), states[i], "user", null));
		}
		cih.transaction(em -> {
			// msg-2's last change moves three days back. This separates it from msg-1 for the
			// yellow and blue signals, and from the rest in the last-change date filter.
			em.find(Message.class, MESSAGES.get(2).getId()).setLastChange(DateUtils.addDays(new Date(), -3));
			em.persist(new GroupedMessageAudit(MESSAGES.get(4), "inner-a"));
			em.persist(new GroupedMessageAudit(MESSAGES.get(4), "inner-b"));
			return null;
		});
		// Reloads each message so that the entities hold their state after the later audits.
		MESSAGES.replaceAll(message -> cih.transaction(em -> em.find(Message.class, message.getId())));
	}

	private static <R> R call(Function<AuditBean, R> view) {
		HttpSession session = ServletLifecycle.beginSession();
		ServletLifecycle.beginRequest(session, Collections.emptyMap());
		try {
			Contexts.getSessionContext().set("user", USER);
			return view.apply((AuditBean) Component.getInstance("auditBean"));
		} finally {
			ServletLifecycle.endRequest();
			ServletLifecycle.endSession(session);
		}
	}

	/**
	 * The message IDs as a table shows them, page by page.
	 */
	private static List<String> rows(AuditBean bean) {
		DataModel<?> model = bean.getMessageList();
		List<String> ids = new ArrayList<>();
		// Resets the row index before and after the loop, so the model is not left on a row when
		// the bean uses it again.
		model.setRowIndex(-1);
		for (int row = 0; row < model.getRowCount(); row++) {
			model.setRowIndex(row);
			ids.add(((Message) model.getRowData()).getMessageId());
		}
		model.setRowIndex(-1);
		return ids;
	}

	/**
	 * The TreeSet drops the row order, so filter tests check only which messages are shown.
	 */
	private static Set<String> filtered(Consumer<AuditBean> filter) {
		return call(bean -> {
			filter.accept(bean);
			return new TreeSet<>(rows(bean));
		});
	}

	private static Set<String> ids(Integer... indexes) {
		return Stream.of(indexes).map(i -> "msg-" + i).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void theListPagesThroughTheMandantsMessages() {
		call(bean -> {
			List<String> rows = rows(bean);
			// Twelve distinct IDs across all rows means msg-12 of the other mandant is excluded.
			assertEquals(12, new TreeSet<>(rows).size());
			// msg-2 comes last, and it is the only message whose last change was moved three days
			// back.
			assertEquals("msg-2", rows.get(11));
			DataModel<?> model = bean.getMessageList();
			// Row 12 lies past the twelve rows, so no row data is available there.
			model.setRowIndex(12);
			assertFalse(model.isRowAvailable());
			return null;
		});
	}

	@Test
	void eachFilterNarrowsTheList() {
		// The message-ID filter ignores case and matches parts of IDs: "MSG-1" finds msg-1, msg-10
		// and msg-11, and msg-12 belongs to the other mandant.
		assertEquals(ids(1, 10, 11), filtered(bean -> bean.setFilterMessageIdValue("MSG-1")));
		assertEquals(ids(2), filtered(bean -> bean.setFilterSubjectValue("subject c")));
		assertEquals(ids(0, 1, 2), filtered(bean -> bean.setFilterSenderIdValue("T9")));
		assertEquals(ids(5), filtered(bean -> bean.setFilterRecipientIdValue("T3-")));
		// Type and subtype are given together, separated by a space.
		assertEquals(ids(0, 1, 2, 3), filtered(bean -> bean.setFilterMsgType("1002 000101")));
		assertEquals(ids(3), filtered(bean -> bean.setFilterMessageStatus("DELETE")));
		// "All" applies no status filter.
		assertEquals(12, filtered(bean -> bean.setFilterMessageStatus("All")).size());
		// 36 hours back keeps msg-0 (now) and msg-1 (one day old) and drops msg-2 (two days old).
		assertEquals(ids(0, 1), filtered(bean -> bean.setReceivedStartDate(DateUtils.addHours(new Date(), -36))));
		// Only msg-2 has a last change older than two days.
		assertEquals(ids(2), filtered(bean -> bean.setLastChangeToDate(DateUtils.addDays(new Date(), -2))));
		// The internal-message filter matches grouped message IDs without regard to case, and it
		// also matches the message's own ID.
		assertEquals(ids(4), filtered(bean -> bean.setFilterInternalMessageValue("INNER-B")));
		assertEquals(ids(4), filtered(bean -> bean.setFilterInternalMessageValue("msg-4")));
	}

	@Test
	void statusSignalsSelectTheirStates() {
		// red is msg-0 (failed), yellow is msg-2 (resent three days ago) and blue is msg-1 (resent
		// now). green covers all the others, including the deleted msg-3.
		assertEquals(ids(0), filtered(bean -> bean.setFilterMessageStatusSignal("red")));
		assertEquals(ids(2), filtered(bean -> bean.setFilterMessageStatusSignal("yellow")));
		assertEquals(ids(1), filtered(bean -> bean.setFilterMessageStatusSignal("blue")));
		assertEquals(ids(3, 4, 5, 6, 7, 8, 9, 10, 11), filtered(bean -> bean.setFilterMessageStatusSignal("green")));
	}

	@Test
	void orderingByAColumnReversesOnTheSecondClick() {
		call(bean -> {
			bean.orderByColumn("subject");
			List<String> ascending = rows(bean);
			// Ascending by subject starts with subjects a, b, c.
			assertEquals(List.of("msg-0", "msg-1", "msg-2"), ascending.subList(0, 3));
			bean.orderByColumn("subject");
			// A second click on the same column reverses the whole list.
			Collections.reverse(ascending);
			assertEquals(ascending, rows(bean));
			return null;
		});
	}

	@Test
	void theTrailListsAMessagesStatesInOrder() {
		call(bean -> {
			// Returns the outcome "showTrail" and fills the trail of msg-3 with RECEIVED, then
			// DELETE.
			assertEquals("showTrail", bean.evaluateTrailFields(MESSAGES.get(3)));
			assertEquals(List.of(RECEIVED.getCode(), DELETE.getCode()),
					bean.getMsgAuditTrail().stream().map(Audit::getState).collect(Collectors.toList()));
			assertTrue(bean.messageHasFailed(MESSAGES.get(0).getId()));
			assertFalse(bean.messageHasFailed(MESSAGES.get(3).getId()));
			// A limit of 1 keeps only inner-a, the first of msg-4's two grouped messages.
			assertEquals("inner-a", bean.getFirstInternalMessages(MESSAGES.get(4), 1).get(0).getMessageId());
			assertEquals(1, bean.getFirstInternalMessages(MESSAGES.get(4), 1).size());
			// A message without grouped messages gives itself as its first internal message.
			assertEquals("msg-5", bean.getFirstInternalMessages(MESSAGES.get(5), 3).get(0).getMessageId());
			return null;
		});
	}

	@Test
	void aToDateBeforeTheFromDateShowsTheErrorAndListsAll() {
		Date from = new Date();
		// The end date is five days before the start date.
		Date to = DateUtils.addDays(from, -5);
		call(bean -> {
			bean.setReceivedStartDate(from);
			bean.setReceivedToDate(to);
			// The reversed range still lists all twelve messages. The error text embeds both dates
			// through Date.toString.
			assertEquals(12, rows(bean).size());
			String summary = FacesContext.getCurrentInstance().getMessageList().get(0).getSummary();
			assertEquals("The end date " + to + " lies before the start date " + from + ".", summary);
			return null;
		});
	}
}
