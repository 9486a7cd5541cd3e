/*
 * Keeps the name/value parameters in one concurrent map, filled by loadConfiguration. The same map
 * serves both the master-data and the environment-settings interface, so a key reads alike through
 * either. Lookups are plain map reads. The long variant parses the text and turns a bad number
 * into a ConfigurationException.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the parameters of this server node, read from the parameter elements of its configuration
 * (name and value attributes), as master data and as environment settings.
 */
public class ParameterService implements MasterdataService, EnvironmentSettingsService, ConfigurableObject {

	private final Map<String, String> parameters = new ConcurrentHashMap<>();

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		for (ConfigurationElement parameter : configurationElement.getChildElements("parameter")) {
			// A later parameter with the same name overwrites an earlier one; a missing name or
			// value attribute gives null, which ConcurrentHashMap rejects with a
			// NullPointerException.
			parameters.put(parameter.getAttribute("name"), parameter.getAttribute("value"));
		}
	}

	@Override
	public String getParameterValue(String key) {
		return parameters.get(key);
	}

	@Override
	public String getParameterValueWithDefault(String key, String defaultValue) {
		return parameters.getOrDefault(key, defaultValue);
	}

	@Override
	public long getLongParameterValueWithDefault(String key, long defaultValue) throws EpiBaseException {
		String value = parameters.get(key);
		try {
			// For example, "42" gives 42, an absent key gives defaultValue, and "4x2" ends in the
			// ConfigurationException below.
			return value == null ? defaultValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Parameter " + key + " is not a number: " + value);
		}
	}
}
