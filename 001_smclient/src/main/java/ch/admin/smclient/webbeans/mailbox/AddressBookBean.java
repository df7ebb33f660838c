package ch.admin.smclient.webbeans.mailbox;

import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * The recipients of the message being composed.
 */
@Name("addressBookBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class AddressBookBean {

	private List<String> recipients = new ArrayList<String>();

	public void reset() {
		recipients = new ArrayList<String>();
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<String> recipients) {
		this.recipients = recipients;
	}
}
