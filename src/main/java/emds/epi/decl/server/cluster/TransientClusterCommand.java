package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * A command that the cluster service runs on a cluster node; its result travels back to the caller.
 */
public abstract class TransientClusterCommand<T extends Serializable> implements Serializable {

	/**
	 * Every field of a subclass must be serializable, since the command goes to another node.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Runs the command on the node it was sent to
	 */
	public abstract T serveMethod() throws EpiBaseException;
}
