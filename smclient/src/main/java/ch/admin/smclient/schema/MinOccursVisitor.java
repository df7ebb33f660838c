package ch.admin.smclient.schema;

import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.visitor.XSContentTypeVisitor;

import java.math.BigInteger;

/**
 * Finds the minOccurs of the element of the given name in a content type. An element inside an
 * optional group counts as optional; an element that is not there gives 0.
 */
public class MinOccursVisitor implements XSContentTypeVisitor {

	private final String element;

	private BigInteger minOccurs;

	public MinOccursVisitor(String element) {
		this.element = element;
	}

	public BigInteger getMinOccurs() {
		return minOccurs == null ? BigInteger.ZERO : minOccurs;
	}

	public void simpleType(XSSimpleType simpleType) {
	}

	public void particle(XSParticle particle) {
		find(particle, BigInteger.ONE);
	}

	public void empty(XSContentType empty) {
	}

	private void find(XSParticle particle, BigInteger outer) {
		BigInteger min = outer.multiply(particle.getMinOccurs());
		XSTerm term = particle.getTerm();
		if (term.isElementDecl()) {
			if (minOccurs == null && element.equals(term.asElementDecl().getName())) {
				minOccurs = min;
			}
			return;
		}
		XSModelGroup group = term.isModelGroupDecl() ? term.asModelGroupDecl().getModelGroup() : term.asModelGroup();
		if (group != null) {
			for (XSParticle child : group.getChildren()) {
				find(child, group.getCompositor() == XSModelGroup.Compositor.CHOICE ? BigInteger.ZERO : min);
			}
		}
	}
}
