package ch.admin.smclient.metawidget.inspectors;

import java.lang.reflect.Field;

public final class InspectorUtil {

	private InspectorUtil() {
	}

	/**
	 * The field of that name declared by the class or a superclass, or null.
	 */
	public static Field getDeclaredField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
