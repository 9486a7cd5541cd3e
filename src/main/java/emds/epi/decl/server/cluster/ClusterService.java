package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Runs commands on the nodes of the cluster.
 */
public interface ClusterService {

	/**
	 * Runs the command on the named cluster node; fails for a node the cluster does not have
	 */
	Serializable executeNodeCommand(String clusterNode, TransientClusterCommand<?> command, Object options) throws EpiBaseException;

	/**
	 * Runs the command on every cluster node
	 * @return each node's result by its node id
	 */
	Map<String, Serializable> executeClusterCommand(TransientClusterCommand<?> command, Object options) throws EpiBaseException;

	/**
	 * The node ids that executeClusterCommand keys its results by.
	 */
	List<String> getClusterNodes();
}
