package ch.admin.smclient.web.util;

import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.util.IdGenerator;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;

import org.apache.commons.beanutils.PropertyUtils;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.jsf.SetDataModel;

/**
 * Util class with common functions
 * 
 */
@Name("util")
public class JsfUtil {

	private final PropertyIterator propertyIterator = new PropertyIterator(new InstantiateStrategy());

	/**
	 * Returns an empty String
	 */
	public String getBlank() {
		return "";
	}

	public Date getNow() {
		return new Date();
	}

	/**
	 * Returns an ID
	 */
	public String getMessageId() {
		return IdGenerator.generateId();
	}

	/**
	 * Adds the given object to the conversation context with the given name
	 * 
	 * @param object
	 * @param name
	 */
	public static void createAlias(final Object object, final String name) {
		Contexts.getConversationContext().set(name, object);
	}

	/**
	 * Removes the corresponding alias
	 * 
	 * @param name
	 */
	public static void removeAlias(final String name) {
		Contexts.getConversationContext().remove(name);
	}

	/**
	 * Adds either a new instance of an object to a list, or an object to a single value, depending on where the fieldName determines the type of
	 * field within the given object to be a List or a single value. If a new object is instantiated the defaults values are pre-set.
	 * 
	 * @param object
	 *            The object to call add on
	 * 
	 * @param fieldName
	 *            the field name which determines whether a new list item or a single value has to be added
	 */
	public void add(final Object object,final String fieldName) throws Exception {
		
		// The schema set is refreshed before each instantiation so that new objects follow the
		// current schema's defaults.
		propertyIterator.setSchemaSet(getSchemaParser().parseCurrentSchema());
		
		// The descriptor is null for an unknown fieldName, which makes this line throw.
		final Method readMethod = PropertyUtils.getPropertyDescriptor(object, fieldName).getReadMethod();

		final Class<?> type = readMethod.getReturnType();

		// This is true for any type that List is assignable to, such as List, Collection or
		// Object. A property declared as ArrayList takes the single-value branch instead.
		if (type.isAssignableFrom(List.class)) {
			// A raw List return type is not a ParameterizedType, so this cast fails for it.
			final ParameterizedType fieldType = (ParameterizedType) readMethod.getGenericReturnType();
			
			final Class<?> listType = (Class<?>) fieldType.getActualTypeArguments()[0];
			final Object instance = propertyIterator.iterate(listType);
			List list = (List) PropertyUtils.getProperty(object, fieldName);
			if (list == null) {
				list = new ArrayList<Object>();

				PropertyUtils.setProperty(object, fieldName, list);
			}

			list.add(instance);
		} else {
			// An existing single value is kept and never overwritten.
			if (PropertyUtils.getProperty(object, fieldName) == null) {
				Object o = propertyIterator.iterate(type);
				PropertyUtils.setProperty(object, fieldName, o);

			}
		}
	}

	/**
	 * Removes the last added item of the given objects field, if the field is a list value, otherwise the item is directly deleted
	 * 
	 * @param object
	 * @param fieldName
	 */
	public void remove(final Object object,final String fieldName) throws Exception {
		final Method readMethod = PropertyUtils.getPropertyDescriptor(object, fieldName).getReadMethod();
		final Class<?> type = readMethod.getReturnType();
		if (type.isAssignableFrom(List.class)) {
			final List list = (List) PropertyUtils.getProperty(object, fieldName);
			// An empty list throws IndexOutOfBoundsException here, and a null list throws
			// NullPointerException.
			list.remove(list.size() - 1);
		} else {
			PropertyUtils.setProperty(object, fieldName, null);
		}
	}

	/**
	 * combined add and remove method
	 * 
	 * @param object
	 * @param fieldName
	 * @param childFieldName
	 */
	public void addAndRemoveChild(final Object object, final String fieldName,final String childFieldName) throws Exception {
		// The add runs before the remove, so a failing add leaves the child untouched.
		add(object, fieldName);

		remove(object, childFieldName);
	}

	/**
	 * Method that returns true, if the class of o or its superclasses is of the type className
	 * 
	 * @param o
	 *            Object to check
	 * @param className
	 *            name of class
	 */
	public static boolean instanceOf(final Object o, final String className) {
		ObjectFactory objectFactory = (ObjectFactory) Component.getInstance("objectFactory");
		// Class lookup depends on the schema file stored in the session, so the same className can
		// resolve differently per session.
		final String schemaFileName = (String) FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(SchemaParser.SCHEMA_FILENAME_KEY);
		final Class<?> cls = objectFactory.getClassByName(schemaFileName, className);

		return cls.isAssignableFrom(o.getClass());
	}

	/**
	 * Returns true if the given object has a property with the given name
	 * 
	 * @param o
	 * @param propertyName
	 */
	public static boolean hasProperty(final Object o, final String propertyName) {
		try {
			final PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(o, propertyName);
			return descriptor != null;
		} catch (final Exception e) {
			return false;
		}
	}

	SchemaParser getSchemaParser() {
		return (SchemaParser) Component.getInstance("schemaParser");
	}

	/**
	 * Returns the real file system path of the web application root
	 */
	public String getDeploymentPath() {
		return ServletLifecycle.getCurrentServletContext().getRealPath("/");
	}

	/**
	 * Wraps the given set in a JSF data model
	 */
	@SuppressWarnings("unchecked")
	public <T> DataModel fromSet(final Set<T> coll) {
		return new SetDataModel(coll);
	}
}
