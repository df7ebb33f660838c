package ch.admin.smclient.model.validate.message;

/**
 * The message type, by type and subtype, that answers a message type.
 */
public class Answer {

	private final String type;

	private final String subtype;

	public Answer(String type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}
}
