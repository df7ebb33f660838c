/*
 * Implements PropertyStrategy: for a given header field, process picks a value by the field's name
 * and writes it through set. set converts strings to the field's type and replaces the contents of
 * list fields. The values come from the Seam components user, messageType, composeBean and
 * addressBookBean, and from ProductVersion and FileRepository. A field whose name matches no
 * branch is left unchanged.
 */
package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.model.User;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.schema.reflect.PropertyStrategy;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.webbeans.mailbox.AddressBookBean;
import ch.admin.smclient.webbeans.mailbox.ComposeBean;
import ch.admin.smclient.webbeans.mailbox.MessageType;

import com.sun.xml.xsom.XSElementDecl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.jboss.seam.Component;

/**
 * Fills the header values that the program owns, from the request's contexts: the message id,
 * date, type and subtype, the subject of composeBean and the recipients of addressBookBean; with
 * the sender flag also the sender id (the user's mandant) and the sending application.
 */
public class SetValueStrategy implements PropertyStrategy {

	public void process(PropertyIterator iterator, Object object, Field field, XSElementDecl element, boolean sender) throws Exception {
		String name = field.getName();
		User user = (User) Component.getInstance("user");
		// The false argument stops Seam from creating messageType, so with none in the context it
		// is null and the messageType and subMessageType fields are left as they are.
		MessageType messageType = (MessageType) Component.getInstance("messageType", false);
		// The sender branches come first, so senderId and sendingApplication are written only when
		// the sender flag is set; without it, those names match no later branch.
		if (sender && "senderId".equals(name)) {
			set(object, field, user.getMandantSedexId());
		} else if (sender && "sendingApplication".equals(name) && PropertyIterator.isBound(field.getType())) {
			// An existing application object is kept and updated; a null one is replaced by a new
			// instance built with the type's no-argument constructor.
			Object application = field.get(object) == null ? field.getType().getDeclaredConstructor().newInstance() : field.get(object);
			ProductVersion version = ServicesUtil.getComponent(ProductVersion.class);
			// setProperty skips any name the type has no setter for, so a type lacking
			// productVersion still gets the other two values.
			setProperty(application, "manufacturer", version.getManufacturer());
			setProperty(application, "product", version.getProduct());
			setProperty(application, "productVersion", version.getVersion());
			field.set(object, application);
		} else if ("messageId".equals(name)) {
			set(object, field, ServicesUtil.getComponent(FileRepository.class).getPrefixNumber(user.getMandantSedexId()) + IdGenerator.generateId());
		} else if ("messageDate".equals(name)) {
			set(object, field, DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat());
		} else if ("messageType".equals(name) && messageType != null) {
			set(object, field, messageType.getType());
		} else if ("subMessageType".equals(name) && messageType != null) {
			set(object, field, messageType.getSubType());
		} else if ("subject".equals(name)) {
			set(object, field, ((ComposeBean) Component.getInstance("composeBean")).getSubject());
		} else if ("recipientId".equals(name)) {
			set(object, field, ((AddressBookBean) Component.getInstance("addressBookBean")).getRecipients());
		}
	}

	/**
	 * Sets a string value, as a value of the field's type, or the items of a list; null changes
	 * nothing.
	 */
	@SuppressWarnings("unchecked")
	private static void set(Object object, Field field, Object value) throws Exception {
		// A List value for a non-list field fails both tests and changes nothing.
		if (value instanceof List && List.class.isAssignableFrom(field.getType())) {
			// The copy is taken before the field's list is cleared, so a value that is that very
			// list is not emptied before it is added back.
			List<Object> list = new ArrayList<Object>((List<?>) value);
			if (field.get(object) == null) {
				// An existing list object is kept, so any holder of that same list sees the new
				// items.
				field.set(object, new ArrayList<Object>());
			}
			((List<Object>) field.get(object)).clear();
			((List<Object>) field.get(object)).addAll(list);
		} else if (value instanceof String) {
			// PropertyIterator.convert turns the string into a value of the field's type.
			field.set(object, PropertyIterator.convert((String) value, field.getType()));
		}
	}

	private static void setProperty(Object bean, String name, String value) throws Exception {
		if (PropertyUtils.isWriteable(bean, name)) {
			PropertyUtils.setProperty(bean, name, value);
		}
	}
}
