package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class MessageHandler {

	/**
	 * Reads the header of a message document by its elements' local names: the recipients and a
	 * Message with id, sender, type, subtype, subject, date and, as version, the root element's
	 * namespace. A document without header or type gives an IOException; a partial message has
	 * no message id yet.
	 */
	public Pair<List<String>, Message> createMessageObject(Document document) throws IOException {
		Element root = document.getRootElement();
		Element header = root.element("header");
		if (header == null) {
			throw new IOException("message " + root.getName() + " has no header");
		}
		List<String> recipients = new ArrayList<String>();
		for (Element element : header.elements("recipientId")) {
			recipients.add(element.getTextTrim());
		}
		Message message = new Message();
		message.setMessageId(header.elementTextTrim("messageId"));
		message.setSenderId(header.elementTextTrim("senderId"));
		message.setMessageType(header.elementTextTrim("messageType"));
		message.setSubMessageType(header.elementTextTrim("subMessageType"));
		message.setSubject(header.elementTextTrim("subject"));
		message.setRecipientId(String.join(",", recipients));
		message.setVersion(root.getNamespaceURI());
		if (StringUtils.isBlank(message.getMessageType())) {
			throw new IOException("message header without messageType");
		}
		String date = header.elementTextTrim("messageDate");
		try {
			message.setMessageDate(date == null ? null : DatatypeConverter.parseDateTime(date).getTime());
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid messageDate " + date, e);
		}
		return new Pair<List<String>, Message>(recipients, message);
	}
}
