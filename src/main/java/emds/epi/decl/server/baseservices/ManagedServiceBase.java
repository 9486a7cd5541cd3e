package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * A service that the server configures, starts and shuts down.
 */
public abstract class ManagedServiceBase implements ConfigurableObject {

	/**
	 * Called inside a runtime context once every service is configured.
	 */
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
	}

	/**
	 * Called when the server stops.
	 */
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
	}
}
