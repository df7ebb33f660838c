/*
 * Collects the element declarations reachable from a complex type's content through XSOM's visitor
 * callbacks. complexType visits the content type, each particle passes on to its term, and model
 * groups and group references feed their child particles back into particle. An element
 * declaration ends that branch of the walk, so the elements' own types are never entered. The two
 * maps are filled in place and read afterwards; PropertyIterator uses the fields map to match each
 * field name to its declaration.
 */
package ch.admin.smclient.schema;

import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSAttGroupDecl;
import com.sun.xml.xsom.XSAttributeDecl;
import com.sun.xml.xsom.XSAttributeUse;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSIdentityConstraint;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSRestrictionSimpleType;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.XSXPath;
import com.sun.xml.xsom.visitor.XSVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the element declarations of a type's content, by name, and the simple-type
 * restrictions of those elements. It does not descend into the elements' own types.
 */
public class SchemaVisitor implements XSVisitor {

	/**
	 * Keyed by element name: a later declaration with the same name, for example in another choice
	 * branch, replaces the earlier one.
	 */
	private final Map<String, XSElementDecl> fields = new HashMap<String, XSElementDecl>();

	/**
	 * Holds only elements whose type is a simple type derived by restriction; complex, list and
	 * union types get no entry.
	 */
	private final Map<String, XSRestrictionSimpleType> restrictions = new HashMap<String, XSRestrictionSimpleType>();

	public Map<String, XSElementDecl> getFields() {
		return fields;
	}

	public Map<String, XSRestrictionSimpleType> getRestrictions() {
		return restrictions;
	}

	public void elementDecl(XSElementDecl decl) {
		fields.put(decl.getName(), decl);
		// asSimpleType gives null for a complex type, so complex elements are recorded in fields
		// only.
		XSSimpleType type = decl.getType().asSimpleType();
		if (type != null && type.isRestriction()) {
			restrictions.put(decl.getName(), type.asRestriction());
		}
	}

	/**
	 * Only the content model is walked; the attributes of the type are not visited.
	 */
	public void complexType(XSComplexType type) {
		type.getContentType().visit(this);
	}

	public void particle(XSParticle particle) {
		particle.getTerm().visit(this);
	}

	public void modelGroup(XSModelGroup group) {
		for (XSParticle child : group.getChildren()) {
			particle(child);
		}
	}

	public void modelGroupDecl(XSModelGroupDecl decl) {
		modelGroup(decl.getModelGroup());
	}

	/**
	 * A simple content type holds no child elements, so nothing is recorded.
	 */
	public void simpleType(XSSimpleType type) {
	}

	public void empty(XSContentType empty) {
	}

	/**
	 * Wildcards, attributes, annotations and the remaining callbacks add no named elements, so
	 * they do nothing.
	 */
	public void wildcard(XSWildcard wildcard) {
	}

	public void annotation(XSAnnotation annotation) {
	}

	public void attGroupDecl(XSAttGroupDecl decl) {
	}

	public void attributeDecl(XSAttributeDecl decl) {
	}

	public void attributeUse(XSAttributeUse use) {
	}

	public void schema(XSSchema schema) {
	}

	public void facet(XSFacet facet) {
	}

	public void notation(XSNotation notation) {
	}

	public void identityConstraint(XSIdentityConstraint constraint) {
	}

	public void xpath(XSXPath xpath) {
	}
}
