package emds.epi.impl.baseservice;

import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * Identity of this server node, from its master data.
 */
public class BaseNodeData {

	/**
	 * @return the id of this cluster node
	 */
	public static String getNodeId() {
		return getMasterdata().getParameterValue("runtime.nodeid");
	}

	/**
	 * @return the cell and node of this server joined to a unique cell node name
	 */
	public static String getUniqueCellName() {
		String nodeId = getNodeId();
		// Without runtime.cellname the node id is also the cell name: node n1 gives "n1,n1".
		return CellHelper.makeUniqueCellNodeName(getMasterdata().getParameterValueWithDefault("runtime.cellname", nodeId), nodeId);
	}

	private static MasterdataService getMasterdata() {
		// Null when no MasterdataService is registered, and the callers above then throw.
		return ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
	}
}
