package emds.epi.impl.util;

import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

/**
 * Creates the classes named in the configuration.
 */
public class ClassLoaderHelper {

	/**
	 * Creates the class named by the attribute "class" and configures it from the element
	 */
	public static <T> T loadTypedClassFromConfiguration(ConfigurationElement configurationElement, Class<T> type) throws Exception {
		T object = loadClass(configurationElement, type).getDeclaredConstructor().newInstance();
		if (object instanceof ConfigurableObject) {
			((ConfigurableObject) object).loadConfiguration(configurationElement);
		}
		return object;
	}

	/**
	 * @return the class named by the attribute "class"
	 */
	public static <T> Class<? extends T> loadClass(ConfigurationElement configurationElement, Class<T> type) throws ClassNotFoundException {
		return Class.forName(configurationElement.getAttribute("class")).asSubclass(type);
	}
}
