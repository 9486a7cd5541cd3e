package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * Is told of an action of the server, inside the runtime context of that action.
 */
public interface ServerActionListener {

	void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager) throws EpiBaseException;
}
