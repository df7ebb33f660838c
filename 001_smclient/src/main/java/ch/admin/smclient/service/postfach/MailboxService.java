package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;

import java.io.File;
import java.util.List;

import javax.print.PrintService;

/**
 * The mailbox of a mandant: its messages per folder, and printing and exporting them.
 */
public class MailboxService {

	/**
	 * The distinct type and subtype pairs of the mandant's messages.
	 */
	public List<Object[]> getMessageTypes(String sedexId, MailboxFolder folder) {
		throw new UnsupportedOperationException("issue 9");
	}

	public List<String> getMessageStatuses() {
		throw new UnsupportedOperationException("issue 9");
	}

	public int printMessages(List<Message> messages, String language, PrintService printService) throws SmClientApplicationException {
		throw new UnsupportedOperationException("issue 9");
	}

	public int exportMessages(List<Message> messages, String language) throws MessageLockedException {
		throw new UnsupportedOperationException("issue 9");
	}

	public int exportCsvMessages(List<Message> messages, String language) {
		throw new UnsupportedOperationException("issue 9");
	}

	public int markRead(List<Message> messages, boolean read) {
		throw new UnsupportedOperationException("issue 9");
	}

	public List<Message> getMessageById(List<Long> ids) {
		throw new UnsupportedOperationException("issue 9");
	}

	public List<File> getFileMessageList(MailboxFolder folder, String sedexId) {
		throw new UnsupportedOperationException("issue 9");
	}

	public int getNumberOfMessages(String sedexId, MailboxFolder folder) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void moveMessage(Message message, MailboxFolder folder, Message.MessageState state) {
		throw new UnsupportedOperationException("issue 9");
	}
}
