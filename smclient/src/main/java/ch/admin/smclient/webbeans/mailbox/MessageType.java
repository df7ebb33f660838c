/*
 * Describes one message type offered for composing: its type and subtype, display name, the view
 * used to compose it, and its domain. The constructor taking a MessageDefinition copies these from
 * the definition, taking a custom view only when one is set and the domain from the current
 * version when the definition has one there. The other constructors leave the domain at STANDARD.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.service.DomainParameters;

import java.util.MissingResourceException;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.core.SeamResourceBundle;

/**
 * Encapsulates information of message type.
 */
public class MessageType {

	private String type;
	private String subType;
	private String name;
	private String viewName;
	/**
	 * Stays STANDARD unless the MessageDefinition constructor overwrites it.
	 */
	private String domain = DomainParameters.STANDARD.getName() ;
	public static final String DEFAULT_VIEW = "compose-form.xhtml";

	/**
	 * Chains to the three-argument constructor first, so the view defaults to DEFAULT_VIEW before
	 * any custom view replaces it.
	 */
	public MessageType(MessageDefinition message) {
		this(message.getName(), message.getType(), message.getSubtype());
		if (StringUtils.isNotBlank(message.getCustomViewName())) {
			setViewName(message.getCustomViewName());
		}
		if(message.hasDomainOnVersion()) {
			this.domain = message.getCurrentVersion().getDomain();
		}else {
			this.domain = message.getDomain();
		}
	}

	public MessageType(String name, String type, String subType, String viewName) {
		this.type = type;
		this.name = name;
		this.subType = subType;
		this.viewName = viewName;
	}

	public MessageType(String name, String type, String subType) {
		this(name, type, subType, DEFAULT_VIEW);
	}

	public String getId() {
		// Joins type and subtype with one space, e.g. type "A" and subtype "B" give "A B"; a null
		// part prints as "null".
		return type + " " + subType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns bundleName.
	 * 
	 * @return bundleName
	 */
	public String getBundleName() {
		return getBundleName(name);
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	String getBundleName(String key) {
		String bundleName;
		try {
			bundleName = SeamResourceBundle.getBundle().getString(key);
		} catch (MissingResourceException e) {
			// A key with no entry in the Seam bundle is returned as is, so the raw name is shown.
			bundleName = key;
		}
		return bundleName;
	}

	@Override
	public String toString() {
		return String.format("MessageType [type=%s, subType=%s]", type,
				subType);
	}

	public String getDomain() {
		return domain;
	}

}
