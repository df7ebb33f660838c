/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.faces.model.ListDataModel;
import javax.servlet.http.HttpServletRequest;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.jsf.SetDataModel;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * A component: a class annotated @Name, found in the classpath elements that hold a
 * seam.properties. Its instances are generated subclasses whose public methods inject before and
 * outject after the outermost call.
 */
public class Component {

	private static final Log log = Logging.getLog(Component.class);

	private static final Map<String, Component> byName = new ConcurrentHashMap<String, Component>();
	private static final Map<Class<?>, Component> byClass = new ConcurrentHashMap<Class<?>, Component>();
	private static final Map<String, Method> factories = new ConcurrentHashMap<String, Method>();
	private static final Map<String, List<Method>> observers = new ConcurrentHashMap<String, List<Method>>();

	private static final ThreadLocal<Set<Object>> calls = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	private static final ThreadLocal<Boolean> asyncRun = new ThreadLocal<Boolean>();
	private static ScheduledExecutorService scheduler;

	private final String name;
	private final Class<?> beanClass;
	private final ScopeType scope;
	private final boolean autoCreate;
	private final boolean synchronize;
	private final Class<?> proxyClass;
	private final List<Field> fields = new ArrayList<Field>();
	private Method createMethod;
	private Method destroyMethod;

	private Component(String name, Class<?> beanClass) throws Exception {
		this.name = name;
		this.beanClass = beanClass;
		Scope scopeAnnotation = beanClass.getAnnotation(Scope.class);
		this.scope = scopeAnnotation == null ? ScopeType.EVENT : scopeAnnotation.value();
		this.autoCreate = beanClass.isAnnotationPresent(AutoCreate.class);
		this.synchronize = beanClass.isAnnotationPresent(Synchronized.class);
		for (Class<?> c = beanClass; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(In.class) || field.isAnnotationPresent(Out.class) || field.isAnnotationPresent(DataModel.class)
						|| field.isAnnotationPresent(RequestParameter.class) || field.isAnnotationPresent(Logger.class)) {
					field.setAccessible(true);
					if (Modifier.isStatic(field.getModifiers())) {
						// a static @Logger is set once, for the static methods that use it
						field.set(null, Logging.getLog(beanClass));
					} else {
						fields.add(field);
					}
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				if (method.isAnnotationPresent(Create.class) && createMethod == null) {
					createMethod = method;
				}
				if (method.isAnnotationPresent(Destroy.class) && destroyMethod == null) {
					destroyMethod = method;
				}
				Factory factory = method.getAnnotation(Factory.class);
				if (factory != null) {
					factories.put(factory.value().isEmpty() ? propertyName(method) : factory.value(), method);
				}
				Observer observer = method.getAnnotation(Observer.class);
				if (observer != null) {
					for (String event : observer.value()) {
						observers.computeIfAbsent(event, e -> new CopyOnWriteArrayList<Method>()).add(method);
					}
				}
			}
		}
		this.proxyClass = new ByteBuddy().subclass(beanClass)
				.method(ElementMatchers.isPublic().and(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class))))
				.intercept(MethodDelegation.to(new Interceptor(this)))
				.make()
				.load(beanClass.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(beanClass, MethodHandles.lookup())))
				.getLoaded();
	}

	/**
	 * Registers every @Name class once.
	 */
	public static synchronized void scan() {
		if (!byName.isEmpty()) {
			return;
		}
		// Only classes annotated @Name are registered here, and in this stub components declared
		// in components.xml are not, unlike Seam, which also reads that file.
		try (ScanResult result = new ClassGraph().enableClassInfo().enableAnnotationInfo()
				.acceptClasspathElementsContainingResourcePath("seam.properties").scan()) {
			for (ClassInfo info : result.getClassesWithAnnotation(Name.class.getName())) {
				Class<?> beanClass = info.loadClass();
				String name = beanClass.getAnnotation(Name.class).value();
				Component component = new Component(name, beanClass);
				byName.put(name, component);
				byClass.put(beanClass, component);
				byClass.put(component.proxyClass, component);
			}
		} catch (Exception e) {
			throw new IllegalStateException("could not register the components", e);
		}
	}

	public static Object getInstance(String name) {
		return getInstance(name, true);
	}

	public static Object getInstance(Class<?> clazz, ScopeType scope) {
		String name = clazz.getAnnotation(Name.class).value();
		Object value = Contexts.getContext(scope).get(name);
		return value != null ? value : byName.get(name).newInstance();
	}

	/**
	 * Looks the name up in the contexts; if none holds it, calls its factory, or creates the
	 * component when create is set or the component is @AutoCreate.
	 */
	public static Object getInstance(String name, boolean create) {
		Object value = Contexts.lookupInStatefulContexts(name);
		if (value != null) {
			return value;
		}
		Method factory = factories.get(name);
		if (factory != null) {
			return callFactory(name, factory);
		}
		Component component = byName.get(name);
		if (component != null && (create || component.autoCreate)) {
			return component.newInstance();
		}
		return null;
	}

	private static Object callFactory(String name, Method method) {
		Component owner = byClass.get(method.getDeclaringClass());
		Object result = owner.invoke(getInstance(owner.name, true), method);
		if (method.getReturnType() == void.class) {
			return Contexts.lookupInStatefulContexts(name);
		}
		ScopeType scope = method.getAnnotation(Factory.class).scope();
		Contexts.getContext(scope == ScopeType.UNSPECIFIED ? owner.storedScope() : scope).set(name, result);
		return result;
	}

	private ScopeType storedScope() {
		return scope == ScopeType.STATELESS ? ScopeType.EVENT : scope;
	}

	private Object newInstance() {
		try {
			Object bean = proxyClass.getDeclaredConstructor().newInstance();
			for (Field field : fields) {
				if (field.isAnnotationPresent(Logger.class)) {
					field.set(bean, Logging.getLog(beanClass));
				}
			}
			if (createMethod != null) {
				invoke(bean, createMethod);
			}
			if (scope != ScopeType.STATELESS) {
				Context context = Contexts.getContext(scope);
				if (context == null) {
					throw new IllegalStateException("no active " + scope + " context for component " + name);
				}
				context.set(name, bean);
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("could not instantiate component " + name, e);
		}
	}

	/**
	 * Calls a method of a component instance with bijection, whatever its visibility.
	 */
	private Object invoke(Object bean, Method method, Object... args) {
		try {
			if (Modifier.isPublic(method.getModifiers())) {
				return method.invoke(bean, args);
			}
			method.setAccessible(true);
			return aroundInvoke(bean, method, args, () -> method.invoke(bean, args));
		} catch (InvocationTargetException e) {
			throw sneaky(e.getCause());
		} catch (Exception e) {
			throw sneaky(e);
		}
	}

	/**
	 * Raises an event: calls every observer of it at once, creating the observer if needed.
	 */
	public static void raiseEvent(String type, Object... params) {
		for (Method method : observers.getOrDefault(type, Collections.emptyList())) {
			Component component = byClass.get(method.getDeclaringClass());
			Object bean = getInstance(component.name, method.getAnnotation(Observer.class).create());
			if (bean != null) {
				component.invoke(bean, method, params);
			}
		}
	}

	/**
	 * Runs the @Destroy method of a component instance; other values are left alone.
	 */
	public static void destroy(Object value) {
		Component component = value == null ? null : byClass.get(value.getClass());
		if (component != null && component.destroyMethod != null) {
			log.info("destroying {0}", component.name);
			try {
				component.destroyMethod.setAccessible(true);
				component.destroyMethod.invoke(value);
			} catch (Exception e) {
				log.warn("@Destroy of {0} failed", e, component.name);
			}
		}
	}

	Object aroundInvoke(Object bean, Method method, Object[] args, Callable<?> call) throws Exception {
		if (method.isAnnotationPresent(Asynchronous.class) && asyncRun.get() == null) {
			return schedule(bean, method, args, call);
		}
		// In this stub the lock is waited on without limit, unlike Seam's @Synchronized, which has
		// a timeout (1000 ms by default) and throws IllegalStateException when it runs out; the
		// stub's annotation has no timeout member.
		if (synchronize) {
			synchronized (bean) {
				return biject(bean, method, call);
			}
		}
		return biject(bean, method, call);
	}

	private Object biject(Object bean, Method method, Callable<?> call) throws Exception {
		boolean outermost = calls.get().add(bean);
		try {
			if (outermost) {
				inject(bean);
			}
			Object result = call.call();
			if (outermost) {
				outject(bean);
			}
			// like Seam, a null outcome neither begins nor ends the conversation
			boolean outcome = result != null || method.getReturnType() == void.class;
			Begin begin = method.getAnnotation(Begin.class);
			if (begin != null && outcome) {
				ServletLifecycle.beginConversation(begin.join());
			}
			if (method.isAnnotationPresent(End.class) && outcome) {
				ServletLifecycle.endConversation();
			}
			return result;
		} finally {
			if (outermost) {
				calls.get().remove(bean);
			}
		}
	}

	private void inject(Object bean) throws IllegalAccessException {
		for (Field field : fields) {
			In in = field.getAnnotation(In.class);
			if (in != null) {
				String variable = in.value().isEmpty() ? field.getName() : in.value();
				Object value = getInstance(variable, in.create());
				if (value == null && in.required()) {
					// In this stub a missing required @In value gives IllegalStateException, where
					// Seam throws its RequiredException.
					throw new IllegalStateException("@In attribute requires non-null value: " + name + "." + field.getName());
				}
				field.set(bean, value);
			}
			RequestParameter parameter = field.getAnnotation(RequestParameter.class);
			if (parameter != null) {
				HttpServletRequest request = ServletLifecycle.getCurrentRequest();
				String variable = parameter.value().isEmpty() ? field.getName() : parameter.value();
				String[] values = request == null ? null : request.getParameterValues(variable);
				field.set(bean, convert(values, field.getType()));
			}
		}
	}

	/**
	 * In this stub only String[], Integer and Long are converted, Integer and Long from the first
	 * value; any other field type gets the first string as it is, unlike Seam, which converts to
	 * the field's type through a JSF converter.
	 */
	private static Object convert(String[] values, Class<?> type) {
		if (values == null || type == String[].class) {
			return values;
		}
		if (type == Integer.class) {
			return Integer.valueOf(values[0]);
		}
		if (type == Long.class) {
			return Long.valueOf(values[0]);
		}
		return values[0];
	}

	private void outject(Object bean) throws IllegalAccessException {
		for (Field field : fields) {
			Out out = field.getAnnotation(Out.class);
			DataModel dataModel = field.getAnnotation(DataModel.class);
			if (out == null && dataModel == null) {
				continue;
			}
			Object value = field.get(bean);
			Component valueComponent = value == null ? null : byClass.get(value.getClass());
			ScopeType target = storedScope();
			String variable = field.getName();
			if (out != null) {
				variable = out.value().isEmpty() ? variable : out.value();
				target = out.scope() != ScopeType.UNSPECIFIED ? out.scope() : valueComponent != null ? valueComponent.storedScope() : target;
			} else {
				variable = dataModel.value().isEmpty() ? variable : dataModel.value();
				// In this stub only a List or a Set is wrapped; a Map or an array is outjected
				// unwrapped, whereas Seam wraps them in a MapDataModel or ArrayDataModel.
				value = value instanceof List ? new ListDataModel<Object>((List<Object>) value)
						: value instanceof Set ? new SetDataModel((Set<?>) value) : value;
			}
			// In this stub @Out's required flag is ignored: a null field value just removes the
			// variable through Context.set, unlike Seam, which throws RequiredException for a
			// required @Out that is null.
			Context context = Contexts.getContext(target);
			if (context != null) {
				context.set(variable, value);
			}
		}
	}

	/**
	 * In this stub the call runs on an in-process ScheduledThreadPoolExecutor, and the returned
	 * QuartzTriggerHandle only wraps that future, whereas Seam's QuartzTriggerHandle is backed by
	 * a Quartz trigger.
	 */
	private QuartzTriggerHandle schedule(Object bean, Method method, Object[] args, Callable<?> call) {
		Date when = null;
		Long interval = null;
		Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; i < annotations.length; i++) {
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof Expiration) {
					when = (Date) args[i];
				} else if (annotation instanceof IntervalDuration) {
					interval = (Long) args[i];
				}
			}
		}
		Runnable run = () -> {
			asyncRun.set(Boolean.TRUE);
			ServletLifecycle.beginCall();
			try {
				biject(bean, method, call);
			} catch (Throwable e) {
				log.error("asynchronous call {0}.{1} failed", e, name, method.getName());
			} finally {
				ServletLifecycle.endCall();
				asyncRun.remove();
			}
		};
		long delay = when == null ? 0 : Math.max(0, when.getTime() - System.currentTimeMillis());
		ScheduledFuture<?> future = interval != null && interval > 0
				? scheduler().scheduleAtFixedRate(run, delay, interval, TimeUnit.MILLISECONDS)
				: scheduler().schedule(run, delay, TimeUnit.MILLISECONDS);
		log.info("{0}.{1} scheduled at {2}, every {3} ms", name, method.getName(), when == null ? new Date() : when, interval);
		return new QuartzTriggerHandle(future);
	}

	private static synchronized ScheduledExecutorService scheduler() {
		if (scheduler == null) {
			scheduler = new ScheduledThreadPoolExecutor(Integer.getInteger("seam.async.threads", 10), r -> {
				Thread thread = new Thread(r, "seam-async");
				thread.setDaemon(true);
				return thread;
			});
		}
		return scheduler;
	}

	public static synchronized void shutdownScheduler() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	private static String propertyName(Method method) {
		String n = method.getName().replaceFirst("^(get|is)", "");
		return Character.toLowerCase(n.charAt(0)) + n.substring(1);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Bound into each generated subclass.
	 */
	public static final class Interceptor {
		private final Component component;

		Interceptor(Component component) {
			this.component = component;
		}

		@RuntimeType
		public Object intercept(@This Object self, @Origin Method method, @AllArguments Object[] args, @SuperCall Callable<?> zuper)
				throws Exception {
			return component.aroundInvoke(self, method, args, zuper);
		}
	}
}
