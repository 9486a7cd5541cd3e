/*
 * Removes one router entry through the cell communication monitor. The constructor stores the
 * cluster node and router id, and serveMethod looks up the LocalClusterService registered as
 * "CellCommunicationServiceMonitor" and calls removeRouterEntry on its local service with them,
 * returning "OK" when that call does not throw.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * <code>RemoveRouterEntryCommand</code>.
 */
public class RemoveRouterEntryCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;
    private String clusterNode = null;
    /**
     * Names the entry by an id, whereas AddRouterCommand describes one by target cell and hop cell
     * names.
     */
    private String routerId = null;

    public RemoveRouterEntryCommand(String clusterNode, String routerId) {
        this.clusterNode = clusterNode;
        this.routerId = routerId;
    }

    public boolean wantExceptionOnMissingNode() {
        return true;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        localService.getLocalService().removeRouterEntry(this.clusterNode,
                this.routerId);
        return "OK";
    }
}
