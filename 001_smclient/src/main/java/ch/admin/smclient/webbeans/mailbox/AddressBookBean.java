package ch.admin.smclient.webbeans.mailbox;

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

	public void reset() {
		throw new UnsupportedOperationException("issue 8");
	}

	public void setRecipients(List<String> recipients) {
		throw new UnsupportedOperationException("issue 8");
	}
}
