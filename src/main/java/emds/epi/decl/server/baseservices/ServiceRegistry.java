package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the services of this server node by their names.
 */
public class ServiceRegistry {

	private static final Map<String, Object> services = new ConcurrentHashMap<>();

	public static void registerService(String name, Object service) {
		// A second registration under a name replaces the first; a null name or service throws.
		services.put(name, service);
	}

	/**
	 * @return the service registered under the name, or null when there is none
	 */
	public static <T> T getServiceInstance(String name, Class<T> type) {
		// A service registered under the name but of another type throws ClassCastException.
		return type.cast(services.get(name));
	}
}
