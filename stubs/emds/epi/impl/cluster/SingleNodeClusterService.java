package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.impl.baseservice.BaseNodeData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the server's cluster service, which sends commands to the other cluster nodes
 * and is not rebuilt here. It serves a cluster of this one node: a command for this node runs
 * here, a command for any other node fails, and a cluster command answers with this node's result.
 */
public class SingleNodeClusterService implements ClusterService {

	@Override
	public Serializable executeNodeCommand(String clusterNode, TransientClusterCommand<?> command, Object options) throws EpiBaseException {
		if (!BaseNodeData.getNodeId().equals(clusterNode)) {
			throw new TechnicalException("Cluster node " + clusterNode + " is not a node of this cluster", false);
		}
		return command.serveMethod();
	}

	@Override
	public Map<String, Serializable> executeClusterCommand(TransientClusterCommand<?> command, Object options) throws EpiBaseException {
		Map<String, Serializable> result = new HashMap<>();
		result.put(BaseNodeData.getNodeId(), command.serveMethod());
		return result;
	}

	@Override
	public List<String> getClusterNodes() {
		return List.of(BaseNodeData.getNodeId());
	}
}
