/*
 * Builds Metawidget inspection results for JAXB classes from their XML Schema, so that form
 * widgets receive labels, constraints, lookups, date patterns and script annotations. For an
 * object whose class carries XmlType, each property becomes a "property" element whose attributes
 * come from the private inspect. When a property is optional in the schema (minOccurs 0) and its
 * type is not a Java library type or an enum, a toggle element follows that property element. The
 * private inspect finds the schema declaration and runs a SchemaVisitor over it. It then maps the
 * collected element declarations and restriction facets onto attribute keys. inspectProperty sends
 * field properties of XmlType classes down the same path.
 */
package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.metawidget.FieldPropertyStyle;
import ch.admin.smclient.schema.MinOccursVisitor;
import ch.admin.smclient.schema.SchemaVisitor;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSRestrictionSimpleType;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;
import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.util.CollectionUtils;
import org.metawidget.util.XmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SchemaInspector extends AbstractTypeInspector {

	/**
	 * The first six constants match the XSD facet names compared in fillAttributeMap. SCRIPT is
	 * the attribute key used for groovy appinfo text.
	 */
	public static final String ENUMERATION = "enumeration";

	public static final String MAX_LENGTH = "maxLength";

	public static final String MAX_INCLUSIVE = "maxInclusive";

	public static final String MIN_LENGTH = "minLength";

	public static final String MIN_INCLUSIVE = "minInclusive";

	public static final String PATTERN = "pattern";

	public static final String SCRIPT = "script";

	/**
	 * Local name of the extra element added for optional non-trivial properties.
	 */
	public static final String TOGGLE_BUTTONS = "toggle";

	public static final String TOGGLE_BUTTON_ADD = "add-toggle";

	public static final String TOGGLE_BUTTON_REMOVE = "remove-toggle";

	public static final String TOGGLE_BUTTON_LIST = "list-toggle";

	/*~  Constructors ============================= */
	public SchemaInspector(BaseObjectInspectorConfig config) {

		super(config);
	}

	/*~  Methods ============================= */
	@Override
	protected void inspect(Object toInspect, Class<?> classToInspect, Element toAddTo) {

		if (toInspect == null) {
			return;
		}

		Document document = toAddTo.getOwnerDocument();

		Class<?> clazz = toInspect.getClass();
		if (clazz.isAnnotationPresent(XmlType.class)) {
			for (Property property : getProperties(clazz).values()) {
				// The schema is parsed and the complex type looked up again for every property.
				// That type may be null, and then no toggle is added.
				XSSchemaSet xss = parseSchema();
				XmlType xmlType = clazz.getAnnotation(XmlType.class);
				XSComplexType type = xss.getComplexType(xmlType.namespace(), xmlType.name());
				Map<String, String> attributes = inspect(property, xmlType, clazz);

				Element element = document.createElementNS("http://metawidget.org/inspection-result", "property");
				element.setAttribute("name", property.getName());
				XmlUtils.setMapAsAttributes(element, attributes);
				toAddTo.appendChild(element);

				// optional non-trivial elements get an additional toggle button
				MinOccursVisitor minOccursVisitor = new MinOccursVisitor(property.getName());
				if (type != null) {
					type.getContentType().visit(minOccursVisitor);
					// For example, an optional String property gets no toggle, because its class
					// name starts with "java". An optional property whose type is a
					// schema-generated class does get one.
					if (minOccursVisitor.getMinOccurs().intValue() == 0 && !isKnownType(property.getType())) {
						element = document.createElementNS("http://metawidget.org/inspection-result", TOGGLE_BUTTONS);
						element.setAttribute("type", property.getType().getName());
						element.setAttribute("name", property.getName() + "AddButton");
						element.setAttribute("label", property.getName() + "element");
						element.setAttribute("propertyName", property.getName());
						toAddTo.appendChild(element);
					}
				}
			}
		}
	}

	private Map<String, String> inspect(Property property, XmlType xmlType, Class<?> clazz) throws SecurityException {
		Map<String, String> attributes = new HashMap<String, String>();
		SchemaVisitor visitor = new SchemaVisitor();
		XSSchemaSet xss = parseSchema();
		XSComplexType complexType = xss.getComplexType(xmlType.namespace(), xmlType.name());
		// Lookup order: the named complex type's content comes first. Next is a global element
		// named after the uncapitalized simple class name, for example PersonType becomes
		// "personType", and there its type is visited. Last is an element named after the
		// property, and there the declaration itself is visited. If none is found the visitor
		// stays empty, and only required and label can be set.
		if (complexType == null) {
			String name = StringUtils.uncapitalize(clazz.getSimpleName());
			XSElementDecl elementDecl = findElement(xss, name);
			if (elementDecl == null) {
				elementDecl = findElement(xss, property.getName());
				if (elementDecl != null) {
					elementDecl.visit(visitor);
				}
			} else {
				elementDecl.getType().visit(visitor);
			}
		} else {
			complexType.getContentType().visit(visitor);
		}

		Map<String, XSElementDecl> decls = visitor.getFields();
		XSElementDecl decl = decls.get(property.getName());
		if (decl != null) {
			if (decl.getAnnotation() != null) {
				StringBuilder annotationBuilder = new StringBuilder();
				createAnnotation((Node) decl.getAnnotation().getAnnotation(), annotationBuilder);
				String annotation = annotationBuilder.toString().trim();
				// All appinfo text is joined and kept as a script only if it contains "groovy".
				if (annotation.contains("groovy")) {
					attributes.put(SCRIPT, annotation);
				}
			}
			String typeName = findTypeName(decl.getType());
			// A type name containing "Year" gives "yyyy", and with "Month" as well, as in
			// gYearMonth, it gives "MM.yyyy". The following "date" check runs later and so wins.
			// It matches case-sensitively, so "date" gives "dd.MM.yyyy". "dateTime" also contains
			// "Time" and gives "dd.MM.yyyy HH:mm:ss" with time zone CET.
			if (StringUtils.contains(typeName, "Year")) {
				StringBuilder pattern = new StringBuilder("yyyy");
				if (StringUtils.contains(typeName, "Month")) {
					pattern.insert(0, "MM.");
				}
				attributes.put("datetime-pattern", pattern.toString());
			}
			if (StringUtils.contains(typeName, "date")) {
				String pattern = "dd.MM.yyyy";
				if (StringUtils.contains(typeName, "Time")) {
					pattern += " HH:mm:ss";
					attributes.put("time-zone", "CET");
				}
				attributes.put("datetime-pattern", pattern);
			}
		}
		Map<String, XSRestrictionSimpleType> restrictions = visitor.getRestrictions();
		XSRestrictionSimpleType restrictionType = restrictions.get(property.getName());
		// restrictionType is null when the property has no simple restriction, and
		// fillAttributeMap then adds nothing.
		fillAttributeMap(attributes, restrictionType, getKey(xmlType, property));

		Field field = InspectorUtil.getDeclaredField(clazz, property.getName());
		if (field != null) {
			XmlElement element = field.getAnnotation(XmlElement.class);
			// This runs after fillAttributeMap, so when the field is found it overwrites any
			// facet-derived "required". The value is true only for XmlElement(required = true) or
			// a primitive field.
			attributes.put("required", String.valueOf((element != null && element.required()) || field.getType().isPrimitive()));
		}
		attributes.put("label", getLabel(xmlType, property));
		return attributes;
	}

	private XSElementDecl findElement(XSSchemaSet xss, String name) {
		for (XSSchema schema : xss.getSchemas()) {
			// Returns the first global element with that name in the schema set's iteration order,
			// or null.
			XSElementDecl elementDecl = schema.getElementDecl(name);
			if (elementDecl != null) {
				return elementDecl;
			}
		}

		return null;
	}

	@Override
	protected Map<String, String> inspectProperty(Property property) throws Exception {

		// Other properties, and fields of classes without XmlType, fall back to the superclass
		// inspection.
		if (property instanceof FieldPropertyStyle.FieldProperty) {
			FieldPropertyStyle.FieldProperty fieldProperty = (FieldPropertyStyle.FieldProperty) property;
			XmlType xmlType = fieldProperty.getParent().getAnnotation(XmlType.class);
			if (xmlType != null) {
				return inspect(property, xmlType, fieldProperty.getParent());
			}
		}
		return super.inspectProperty(property);
	}

	private boolean isKnownType(Class<?> type) {
		// The prefix test also matches javax.* classes.
		return (type.getName().startsWith("java") || type.isEnum());
	}

	private void fillAttributeMap(Map<String, String> attributes, XSRestrictionSimpleType restrictionType, String key) {
		if (restrictionType != null) {
			Iterator<XSFacet> itr = restrictionType.iterateDeclaredFacets();
			List<String> enums = null;
			while (itr.hasNext()) {
				XSFacet facet = itr.next();
				String value = facet.getValue().toString();
				if (SchemaInspector.MAX_LENGTH.equals(facet.getName())) {
					// A maxLength of "unbounded" sets required to true instead of recording a
					// maximum length.
					if ("unbounded".equals(value)) {
						attributes.put("required", Boolean.TRUE.toString());
					} else {
						attributes.put("maximum-length", value);
					}
				}
				if (SchemaInspector.MAX_INCLUSIVE.equals(facet.getName())) {
					attributes.put("maximum-value", value);
				}
				if (SchemaInspector.MIN_LENGTH.equals(facet.getName())) {
					// Any minLength other than "0", such as "1", marks the field required; the
					// minimum length is recorded in every case.
					if (!"0".equals(value)) {
						attributes.put("required", Boolean.TRUE.toString());
					}
					attributes.put("minimum-length", value);
				}
				if (SchemaInspector.MIN_INCLUSIVE.equals(facet.getName())) {
					attributes.put("minimum-value", value);
				}
				if (SchemaInspector.PATTERN.equals(facet.getName())) {
					attributes.put("pattern", value);
				}
				if (SchemaInspector.ENUMERATION.equals(facet.getName())) {
					if (enums == null) {
						enums = new ArrayList<String>();
					}
					enums.add(value);
				}
			}
			if (enums != null) {
				// With two or more values, a blank entry is put first so that no choice can be
				// made. For example, [A, B] becomes [" ", A, B], while a single value stays alone.
				// Labels are derived from this same list.
				if (enums.size() > 1) {
					enums.add(0, " ");
				}
				attributes.put("lookup", CollectionUtils.toString(enums));
				attributes.put("lookup-labels", convertKeysToLabels(enums, key));
			}
		}
	}

	private static void createAnnotation(Node element, StringBuilder strBuffer) {
		// Walks the DOM depth-first and appends only text nodes whose parent's local name is
		// appinfo, with no separator. Documentation text is therefore left out.
		if (element instanceof Text) {
			if ("appinfo".equals(element.getParentNode().getLocalName())) {
				Text text = (Text) element;
				strBuffer.append(text.getData());
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			createAnnotation(child, strBuffer);
		}
	}

	private String findTypeName(XSType type) {
		// A type derived straight from anySimpleType, such as a built-in xs:date, reports its own
		// name. A restricted type reports its base name, so a restriction of xs:date yields
		// "date".
		if (type.getBaseType().getName().equals("anySimpleType")) {
			return type.asSimpleType().getName();
		} else {
			return type.getBaseType().getName();
		}
	}

}
