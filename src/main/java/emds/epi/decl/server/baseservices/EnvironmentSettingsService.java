package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Parameters of the environment this server node runs in.
 */
public interface EnvironmentSettingsService {

	String getParameterValue(String key);

	String getParameterValueWithDefault(String key, String defaultValue);

	/**
	 * In ParameterService the default applies only to an absent key, and a value that is not a
	 * number throws.
	 */
	long getLongParameterValueWithDefault(String key, long defaultValue) throws EpiBaseException;
}
