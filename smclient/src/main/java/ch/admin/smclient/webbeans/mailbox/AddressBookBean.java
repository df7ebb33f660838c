package ch.admin.smclient.webbeans.mailbox;

import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;

/**
 * The recipients of the message being composed. They are outjected as "recipients", the list that
 * ComposeBean sees and that SetValueStrategy writes into the header.
 */
@Name("addressBookBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class AddressBookBean {

	@Out(required = false)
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
