package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;

import java.io.IOException;
import java.util.List;

import org.dom4j.Document;

public class MessageHandler {

	public Pair<List<String>, Message> createMessageObject(Document document) throws IOException {
		throw new UnsupportedOperationException("issue 9");
	}
}
