package ch.admin.smclient.schema.reflect;

import ch.admin.smclient.schema.SchemaVisitor;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Walks a JAXB object, or a class, along its schema and applies a strategy to each property.
 */
public class PropertyIterator {

	private final PropertyStrategy strategy;

	private XSSchemaSet schemaSet;

	public PropertyIterator(PropertyStrategy strategy) {
		this(null, strategy);
	}

	public PropertyIterator(XSSchemaSet schemaSet, PropertyStrategy strategy) {
		this.schemaSet = schemaSet;
		this.strategy = strategy;
	}

	public void setSchemaSet(XSSchemaSet schemaSet) {
		this.schemaSet = schemaSet;
	}

	/**
	 * A new instance of the type, walked; null for a null type.
	 */
	public Object iterate(Class<?> type) throws Exception {
		return type == null ? null : iterate(type.getDeclaredConstructor().newInstance());
	}

	public Object iterate(Object object) throws Exception {
		return iterate(object, true);
	}

	/**
	 * Walks the fields of a schema-bound object depth first: the values of a field (an object or
	 * the items of a list) first, then the field itself. Other objects are returned as they are.
	 */
	public Object iterate(Object object, boolean sender) throws Exception {
		if (object == null || !isBound(object.getClass())) {
			return object;
		}
		Map<String, XSElementDecl> elements = getElements(object.getClass());
		for (Field field : getFields(object.getClass())) {
			Object value = field.get(object);
			for (Object item : value instanceof List ? new ArrayList<Object>((List<?>) value) : Collections.singletonList(value)) {
				iterate(item, sender);
			}
			strategy.process(this, object, field, elements.get(field.getName()), sender);
		}
		return object;
	}

	/**
	 * The instance fields of the class and its superclasses (theirs first), made accessible.
	 */
	public static List<Field> getFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
			fields.addAll(getFields(type.getSuperclass()));
		}
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The element declarations of the class's complex type (or of its root element's type).
	 */
	private Map<String, XSElementDecl> getElements(Class<?> type) {
		SchemaVisitor visitor = new SchemaVisitor();
		XmlType xmlType = type.getAnnotation(XmlType.class);
		XmlRootElement root = type.getAnnotation(XmlRootElement.class);
		if (schemaSet != null) {
			XSType xsType = schemaSet.getComplexType(xmlType.namespace(), xmlType.name());
			if (xsType == null && root != null) {
				XSElementDecl element = schemaSet.getElementDecl(xmlType.namespace(), root.name());
				xsType = element == null ? null : element.getType();
			}
			if (xsType != null) {
				xsType.visit(visitor);
			}
		}
		return visitor.getFields();
	}

	/**
	 * A concrete class generated from a complex type.
	 */
	public static boolean isBound(Class<?> type) {
		return type != null && type.isAnnotationPresent(XmlType.class) && !type.isEnum() && !Modifier.isAbstract(type.getModifiers());
	}

	/**
	 * Whether the schema requires the element (primitive fields always hold a value).
	 */
	public static boolean isRequired(Field field) {
		XmlElement element = field.getAnnotation(XmlElement.class);
		return element != null && element.required() || field.getType().isPrimitive();
	}

	/**
	 * The item type of a list field, or null.
	 */
	public static Class<?> getItemType(Field field) {
		if (List.class.isAssignableFrom(field.getType()) && field.getGenericType() instanceof ParameterizedType) {
			Object type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			return type instanceof Class ? (Class<?>) type : null;
		}
		return null;
	}

	/**
	 * The schema's lexical value as a value of the field's type.
	 */
	public static Object convert(String value, Class<?> type) throws Exception {
		if (type.isEnum()) {
			return type.getMethod("fromValue", String.class).invoke(null, value);
		}
		if (type == XMLGregorianCalendar.class) {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(value);
		}
		return ConvertUtils.convert(value, type);
	}
}
