/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.jsf;

import java.util.ArrayList;
import java.util.Set;

import javax.faces.model.ListDataModel;

/**
 * A JSF data model over the elements of a set.
 */
public class SetDataModel extends ListDataModel<Object> {

	public SetDataModel(Set<?> set) {
		super(new ArrayList<Object>(set));
	}
}
