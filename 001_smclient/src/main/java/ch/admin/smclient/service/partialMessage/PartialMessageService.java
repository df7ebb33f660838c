package ch.admin.smclient.service.partialMessage;

public class PartialMessageService {

	public PartialMessage getPartialMessage(Integer id) {
		throw new UnsupportedOperationException("issue 11");
	}

	public void removePartialMessage(Integer id) {
		throw new UnsupportedOperationException("issue 11");
	}
}
