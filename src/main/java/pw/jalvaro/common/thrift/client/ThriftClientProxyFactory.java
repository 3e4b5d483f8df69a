/*
 * Wraps Thrift clients that extend AbstractThriftClient in CGLIB subclasses built on a transport
 * from a TTransportManager. Calls to methods declared on the client's Thrift "$Iface" interface
 * are logged and refused on a closed client. The client is closed in a finally block after each
 * such call. Every other method runs unchanged. getProxy fills the static METHOD_CACHE, keyed by
 * class name, before creating a proxy, and the interceptor reads it back using the proxy's class
 * name with the CGLIB suffix cut off. The transport manager is either set directly or looked up
 * lazily by bean name in the Spring context.
 */
package pw.jalvaro.common.thrift.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import pw.jalvaro.common.thrift.client.pool.TTransportManager;

/**
 * Thrift Client Proxy Factory
 * 
 * <p>
 * Thrift Client Proxy Factory will create a Proxy for ThriftClient that will
 * autoClose TSocket for Thrift Instance.
 * 
 */
public class ThriftClientProxyFactory implements ApplicationContextAware {
	private static final Logger LOGGER = LoggerFactory.getLogger(ThriftClientProxyFactory.class);

	// The method cache for each Thrift Client
	private static final Map<String, Map<String, Method>> METHOD_CACHE = new ConcurrentHashMap<String, Map<String, Method>>(
			16);
	/**
	 * Nested interfaces report binary names with '$', so a generated interface such as
	 * Service.Iface is named "...Service$Iface".
	 */
	private static final String THRIFT_IFACE_SUFFIX = "$Iface";

	private final Object lock = new Object();

	/**
	 * Volatile so that the double-checked lazy lookup in getTransportManager publishes a fully
	 * built manager to other threads.
	 */
	private volatile TTransportManager transportManager;

	private ApplicationContext applicationContext = null;
	private String transportManagerName;

	// for cache thrift methods
	private static void registThriftMethod(Class<?> clazz) {
		// exists,return
		if (null != METHOD_CACHE.get(clazz.getName())) {
			return;
		}
		// getInterfaces returns only the interfaces declared by clazz itself, so the client class
		// must implement the Iface directly; one inherited from a superclass is not found.
		Class<?>[] interfaces = clazz.getInterfaces();
		Class<?> ifaceClass = null;
		for (Class<?> iface : interfaces) {
			if (iface.getName().endsWith(THRIFT_IFACE_SUFFIX)) {
				ifaceClass = iface;
				break;
			}
		}
		if (null == ifaceClass) {
			String message = "Thrift Client [ " + clazz.getName() + " ] Must Extends From Thrift.Client.";
			throw new IllegalArgumentException(message);
		}
		// Keys carry parameter type names, so overloaded interface methods get separate entries.
		Map<String, Method> methods = new HashMap<String, Method>(16);
		for (Method m : ifaceClass.getMethods()) {
			methods.put(getMethodSignature(m), m);
		}
		// The check and the put are not one atomic step, so two threads may both build the map;
		// both hold the same entries, and the later put replaces the earlier one.
		METHOD_CACHE.put(clazz.getName(), methods);
	}

	/**
	 * For example, send(String msg, int n) gives "send_java.lang.String_int"; the return type is
	 * not part of the key.
	 */
	private static String getMethodSignature(Method method) {
		StringBuilder sb = new StringBuilder(method.getName());
		Class<?>[] parameters = method.getParameterTypes();
		for (Class<?> parameter : parameters) {
			sb.append('_').append(parameter.getName());
		}
		return sb.toString();
	}

	private static boolean needProxy(Object object, Method method) {
		// The interceptor receives the superclass method, whose name and parameter types match the
		// Iface method it implements, so its signature finds the cached entry.
		Map<String, Method> methods = METHOD_CACHE.get(getClassName(object));
		// Empty
		if (null == methods) {
			return false;
		}
		// Not Found
		if (null == methods.get(getMethodSignature(method))) {
			return false;
		}
		return true;
	}

	private static String getClassName(Object object) {
		String name = object.getClass().getName();
		// A proxy class named like "a.B$$EnhancerByCGLIB$$1f2e" yields "a.B", the key used by
		// registThriftMethod; single '$' in nested names is left intact.
		String[] parts = name.split("\\$\\$");
		return parts[0];
	}

	private static final class ThriftMethodInterceptor implements MethodInterceptor {
		public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {

			if (object instanceof AbstractThriftClient) {
				AbstractThriftClient client = (AbstractThriftClient) object;
				// Don't proxy it,invoke directly.
				if (!needProxy(client, method)) {
					return methodProxy.invokeSuper(object, args);
				}
				// Client is closed. Exception.
				if (client.isClosed()) {
					throw new IllegalStateException("client is already closed");
				}
				try {

					LOGGER.info("invoke thrift call '" + method.getName() + "' to " + client.getServerIp() + ':'
							+ client.getServerPort() + ", timeout is " + client.getTimeout());
					return methodProxy.invokeSuper(object, args);
				} finally {
					// Runs on both normal return and exception, so the client's transport is
					// released after every Iface call.
					client.close();
				}
			}
			// Don't proxy it,invoke directly.
			return methodProxy.invokeSuper(object, args);
		}
	}

	/**
	 * Create Proxy for ThriftClient
	 * 
	 * @param clazz
	 *            ThriftClient,Must extends Thrift Client
	 * @return Proxy for ThriftClient
	 * @throws TTransportException
	 */
	public <T extends AbstractThriftClient> T getProxy(Class<T> clazz) throws TTransportException {
		// The base implementation returns an empty string, so this check passes; a non-blank
		// status aborts proxy creation with that text as the message.
		String status = getInitStatus();
		if (StringUtils.isNotBlank(status)) {
			throw new IllegalStateException(status);
		}
		if (getTransportManager() == null) {
			throw new IllegalStateException("TTransportManager is not setted.");
		}
		Enhancer enhancer = new Enhancer();
		// Must run before create, because the interceptor only proxies methods found in the cache;
		// it also rejects classes without an Iface interface.
		registThriftMethod(clazz);
		enhancer.setSuperclass(clazz);
		enhancer.setCallback(new ThriftMethodInterceptor());
		// Invokes the superclass constructor that takes a single TTransport, so the client class
		// must declare one; each proxy gets its own transport from the manager.
		return (T) enhancer.create(new Class[] { TTransport.class }, new Object[] { getTransportManager().getTransport() });
	}

	public String getInitStatus() {
		return "";
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;

	}

	public void setTransportManagerName(String transportManagerName) {
		this.transportManagerName = transportManagerName;
	}

	public void setTransportManager(TTransportManager transportManager) {
		this.transportManager = transportManager;
	}

	/**
	 * If no manager was set, both setApplicationContext and setTransportManagerName must have run
	 * before the first lookup.
	 */
	private TTransportManager getTransportManager() {
		if (transportManager == null) {
			synchronized (lock) {
				if (transportManager == null) {
					transportManager = (TTransportManager) applicationContext.getBean(transportManagerName);
				}
			}
		}
		return transportManager;
	}

}
