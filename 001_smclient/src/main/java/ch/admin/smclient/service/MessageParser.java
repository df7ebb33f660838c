package ch.admin.smclient.service;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;

public final class MessageParser {

	private MessageParser() {
	}

	public static Document parseMessage(InputStream in) throws IOException {
		throw new UnsupportedOperationException("issue 9");
	}
}
