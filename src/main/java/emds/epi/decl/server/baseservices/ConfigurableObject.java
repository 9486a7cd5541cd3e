package emds.epi.decl.server.baseservices;

/**
 * An object that is set up from its element of the configuration.
 */
public interface ConfigurableObject {

	/**
	 * Declares Exception, so an implementation may fail with any checked exception.
	 */
	void loadConfiguration(ConfigurationElement configurationElement) throws Exception;
}
