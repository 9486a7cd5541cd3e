/*
 * Carries a cluster node, a target cell name and a hop cell name, and in serveMethod passes all
 * three to addRouterEntry on the local service of the LocalClusterService registered as
 * "CellCommunicationServiceMonitor".
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * <code>AddRouterCommand</code>.
 */
public class AddRouterCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;
    private String clusterNode = null;
    private String targetCellName = null;
    private String hopCell = null;

    public AddRouterCommand(String clusterNode, String targetCellName,
            String hopCell) {
        this.clusterNode = clusterNode;
        this.targetCellName = targetCellName;
        this.hopCell = hopCell;
    }

    /**
     * Fixed at true, as in the other state-changing commands here; only the overview query answers
     * false.
     */
    public boolean wantExceptionOnMissingNode() {
        return true;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        // An EpiBaseException from addRouterEntry leaves serveMethod before the return, so "OK"
        // comes back only after the call completed normally.
        localService.getLocalService().addRouterEntry(this.clusterNode,
                this.targetCellName, this.hopCell);
        return "OK";
    }
}
