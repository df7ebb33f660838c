package ch.admin.smclient.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each service class, created on first use.
 */
public final class ServicesUtil {

	private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

	private ServicesUtil() {
	}

	public static <T> T getComponent(Class<T> type) {
		synchronized (SERVICES) {
			Object service = SERVICES.get(type);
			if (service == null) {
				try {
					service = type.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create " + type.getName(), e);
				}
				SERVICES.put(type, service);
			}
			return type.cast(service);
		}
	}

	/**
	 * Returns the given instance, or the shared one when it is null.
	 */
	public static <T> T getComponent(T instance, Class<T> type) {
		return instance != null ? instance : getComponent(type);
	}
}
