/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.contexts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.ScopeType;

/**
 * A named-variable context of one scope.
 */
public class Context {

	private final ScopeType type;

	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

	boolean longRunning;

	public Context(ScopeType type) {
		this.type = type;
	}

	public ScopeType getType() {
		return type;
	}

	public Object get(String name) {
		return map.get(name);
	}

	public void set(String name, Object value) {
		if (value == null) {
			map.remove(name);
		} else {
			map.put(name, value);
		}
	}

	public void remove(String name) {
		map.remove(name);
	}

	/**
	 * The live variables of this context; the session context's map is also the JSF session map.
	 */
	public Map<String, Object> getMap() {
		return map;
	}
}
