/*
 * Reads a mandant's messages from the database by folder, type and id, marks them read, moves them
 * between folders, and writes them out: to a printer as PostScript, or to the mandant's export
 * folder as copied zips or one CSV file. Printing and CSV share their header rows: labels() gives
 * the localized names of HEADER_KEYS and headerFields() the values in the same order, so index i
 * of one pairs with index i of the other. Each database access runs in a transaction of the shared
 * ContextInitializationHelper.
 */
package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.AuditTrail;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ServicesUtil;

import java.awt.Font;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.persistence.TypedQuery;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.StreamPrintServiceFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * The mailbox of a mandant: its messages per folder, and printing and exporting them.
 */
public class MailboxService {

	/**
	 * These are in the order headerFields() returns its values. A new field must go at the same
	 * index in both places, or a printed label would pair with the wrong value and a CSV column
	 * would shift.
	 */
	private static final String[] HEADER_KEYS = { "viewmsgheader.messageId", "viewmsgheader.senderId", "viewmsgheader.messageType",
			"viewmsgheader.subMessageType", "viewmsgheader.subject", "viewmsgheader.messageDate", "viewmsgheader.received" };

	/**
	 * Column width at which XML lines are wrapped for printing.
	 */
	private static final int PRINT_COLUMNS = 95;

	/**
	 * The distinct type and subtype pairs of the mandant's messages in the folder (null: in all).
	 */
	public List<Object[]> getMessageTypes(String sedexId, MailboxFolder folder) {
		return persistence().transaction(em -> {
			// Each row is an Object[] of messageType, then subMessageType.
			TypedQuery<Object[]> query = em.createQuery("select distinct m.messageType, m.subMessageType from Message m where m.mandant.sedexId = :sedexId"
					+ (folder == null ? "" : " and m.folder = :folder") + " order by m.messageType, m.subMessageType", Object[].class);
			// The folder is bound only when its clause is in the query, because JPA rejects a
			// parameter that the query does not name.
			if (folder != null) {
				query.setParameter("folder", folder);
			}
			return query.setParameter("sedexId", sedexId).getResultList();
		});
	}

	public List<String> getMessageStatuses() {
		return Arrays.stream(Message.MessageState.values()).map(Enum::name).collect(Collectors.toList());
	}

	/**
	 * Prints each message, its header fields and its XML, as PostScript on the print service.
	 * A message that cannot be printed throws, with the bundle key error.viewmsgheader.print.
	 */
	public int printMessages(List<Message> messages, String language, PrintService printService) throws SmClientApplicationException {
		// These factories render a Printable as a PostScript stream. The first one turns each
		// message into PostScript in memory before it goes to the printer.
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
				DocFlavor.INPUT_STREAM.POSTSCRIPT.getMimeType());
		int printed = 0;
		List<String> labels = labels(language);
		// The first failure throws, so the messages before it stay printed and no count is
		// returned.
		for (Message message : messages) {
			try {
				List<String> lines = new ArrayList<String>();
				List<String> header = headerFields(message);
				for (int i = 0; i < labels.size(); i++) {
					lines.add(labels.get(i) + ": " + header.get(i));
				}
				lines.add("");
				// Splitting on \r?\n handles both CRLF and LF. Tabs become four spaces, and the
				// line is wrapped at PRINT_COLUMNS, which also breaks words longer than that. An
				// empty line splits to one empty element, so blank lines are kept.
				for (String line : new String(MessageParser.readMessageXml(message.getMessageLocation()), StandardCharsets.UTF_8).split("\\r?\\n")) {
					lines.addAll(Arrays.asList(WordUtils.wrap(line.replace("\t", "    "), PRINT_COLUMNS, "\n", true).split("\n")));
				}
				ByteArrayOutputStream postScript = new ByteArrayOutputStream();
				// This job renders the lines into the buffer as PostScript. The next line sends
				// those bytes to the chosen printer.
				factories[0].getPrintService(postScript).createPrintJob().print(new SimpleDoc(printable(lines), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), null);
				printService.createPrintJob().print(new SimpleDoc(new ByteArrayInputStream(postScript.toByteArray()), DocFlavor.INPUT_STREAM.POSTSCRIPT, null), null);
				printed++;
			} catch (IOException | PrintException e) {
				throw new SmClientApplicationException("cannot print message " + message.getMessageId(), "error.viewmsgheader.print", e, message.getSubject());
			}
		}
		return printed;
	}

	/**
	 * The lines in a monospaced font, as many pages as they need.
	 */
	private static Printable printable(List<String> lines) {
		return (graphics, format, page) -> {
			Font font = new Font(Font.MONOSPACED, Font.PLAIN, 8);
			int height = graphics.getFontMetrics(font).getHeight();
			int perPage = (int) (format.getImageableHeight() / height);
			if (page * perPage >= lines.size()) {
				return Printable.NO_SUCH_PAGE;
			}
			graphics.setFont(font);
			for (int i = 0; i < perPage && page * perPage + i < lines.size(); i++) {
				// drawString places the baseline at y, so line i sits at (i + 1) * height below
				// the top.
				graphics.drawString(lines.get(page * perPage + i), (int) format.getImageableX(), (int) format.getImageableY() + (i + 1) * height);
			}
			return Printable.PAGE_EXISTS;
		};
	}

	/**
	 * Copies each message's zip to the mandant's export folder; a zip that cannot be read throws.
	 */
	public int exportMessages(List<Message> messages, String language) throws MessageLockedException {
		int exported = 0;
		for (Message message : messages) {
			try {
				// Each zip goes to its own mandant's export folder. An IOException stops the loop;
				// the copies made before it stay.
				FileUtils.copyFileToDirectory(message.getMessageLocation(), exportDir(message));
				exported++;
			} catch (IOException e) {
				throw new MessageLockedException(message.getMessageId(), e);
			}
		}
		return exported;
	}

	/**
	 * Writes one CSV file of the messages' header fields, with a line of labels in the language, to
	 * the mandant's export folder.
	 */
	public int exportCsvMessages(List<Message> messages, String language) {
		if (messages.isEmpty()) {
			return 0;
		}
		List<String> lines = new ArrayList<String>();
		lines.add(csv(labels(language)));
		for (Message message : messages) {
			lines.add(csv(headerFields(message)));
		}
		// The file goes to the export folder of the first message's mandant. The millisecond
		// timestamp gives exports made in different milliseconds different names.
		File csv = new File(exportDir(messages.get(0)), "messages-" + new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date()) + ".csv");
		try {
			FileUtils.writeLines(csv, StandardCharsets.UTF_8.name(), lines);
			return messages.size();
		} catch (IOException e) {
			// A write failure shows only as 0 exported.
			return 0;
		}
	}

	public int markRead(List<Message> messages, boolean read) {
		List<Long> ids = messages.stream().map(Message::getId).collect(Collectors.toList());
		// An empty list returns 0 without a query. The bulk update returns the count of changed
		// rows and does not change the Message objects passed in.
		return ids.isEmpty() ? 0 : persistence().transaction(em -> em.createQuery("update Message m set m.read = :read where m.id in :ids")
				.setParameter("read", read).setParameter("ids", ids).executeUpdate());
	}

	public List<Message> getMessageById(List<Long> ids) {
		// Rows come ordered by id, not in the order of ids. Unknown ids are left out, and a
		// repeated id yields one row.
		return ids.isEmpty() ? Collections.emptyList() : persistence().transaction(em -> em
				.createQuery("select m from Message m where m.id in :ids order by m.id", Message.class).setParameter("ids", ids).getResultList());
	}

	/**
	 * The files of the folder: for FAILED_TO_RECEIVE the zips in the failed folder, otherwise the
	 * zips of the mandant's messages in that folder.
	 */
	public List<File> getFileMessageList(MailboxFolder folder, String sedexId) {
		if (folder == MailboxFolder.FAILED_TO_RECEIVE) {
			// Only regular files are listed, and Arrays.sort orders them by path name.
			File[] files = ServicesUtil.getComponent(DirectoryRepository.class).getFailedDir(sedexId).listFiles(File::isFile);
			Arrays.sort(files);
			return Arrays.asList(files);
		}
		return persistence().transaction(em -> em.createQuery("select m from Message m where m.mandant.sedexId = :sedexId and m.folder = :folder order by m.id", Message.class)
				.setParameter("sedexId", sedexId).setParameter("folder", folder).getResultList()).stream().map(Message::getMessageLocation).collect(Collectors.toList());
	}

	public int getNumberOfMessages(String sedexId, MailboxFolder folder) {
		return persistence().transaction(em -> em.createQuery("select count(m) from Message m where m.mandant.sedexId = :sedexId and m.folder = :folder", Long.class)
				.setParameter("sedexId", sedexId).setParameter("folder", folder).getSingleResult()).intValue();
	}

	/**
	 * Moves the message to the folder in the state, with an audit of the change.
	 */
	public void moveMessage(Message message, MailboxFolder folder, Message.MessageState state) {
		// The folder is set before persisting, so the stored message carries it together with the
		// new state.
		message.setFolder(folder);
		ServicesUtil.getComponent(AuditTrail.class).persistMessage(message, state, null, null);
	}

	private static List<String> headerFields(Message message) {
		return Arrays.asList(message.getMessageId(), message.getSenderId(), message.getMessageType(), message.getSubMessageType(), message.getSubject(),
				format(message.getMessageDate()), format(message.getReceived()));
	}

	private static List<String> labels(String language) {
		// A null language uses the JVM default locale. A missing key makes getString throw
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", language == null ? Locale.getDefault() : new Locale(language));
		return Arrays.stream(HEADER_KEYS).map(bundle::getString).collect(Collectors.toList());
	}

	private static String format(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	private static String csv(List<String> fields) {
		// A null field becomes empty. escapeCsv quotes a field that holds a comma, a quote or a
		// line break, and doubles its quotes; for example, a,b becomes "a,b".
		return fields.stream().map(field -> StringEscapeUtils.escapeCsv(StringUtils.defaultString(field))).collect(Collectors.joining(","));
	}

	private static File exportDir(Message message) {
		return ServicesUtil.getComponent(DirectoryRepository.class).getExportDir(message.getMandant().getSedexId());
	}

	private static ContextInitializationHelper persistence() {
		return ServicesUtil.getComponent(ContextInitializationHelper.class);
	}
}
