package ch.admin.smclient.service;

import ch.admin.smclient.webbeans.mailbox.MessageFileProducer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public final class MessageParser {

	private MessageParser() {
	}

	/**
	 * Reads the XML; a document that does not parse gives an IOException.
	 */
	public static Document parseMessage(InputStream in) throws IOException {
		try {
			return SAXReader.createDefault().read(in);
		} catch (DocumentException e) {
			throw new IOException("message is not well-formed XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The bytes of the message XML of a message zip: message.xml, or message_000001.xml in the
	 * eCH-0058v4 domain. A zip without one gives an IOException.
	 */
	public static byte[] readMessageXml(File zip) throws IOException {
		try (ZipFile file = new ZipFile(zip)) {
			ZipEntry entry = file.getEntry(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
			if (entry == null) {
				entry = file.getEntry(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName(MessageFileProducer.ECH0058V4_SUFFIX));
			}
			if (entry == null) {
				throw new IOException("no message XML in " + zip.getName());
			}
			try (InputStream in = file.getInputStream(entry)) {
				return IOUtils.toByteArray(in);
			}
		}
	}
}
