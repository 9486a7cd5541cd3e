package emds.epi.decl.server.cluster;

/**
 * A cluster wide service that hands out the service serving this cluster node.
 */
public interface LocalClusterService<T> {

	T getLocalService();
}
