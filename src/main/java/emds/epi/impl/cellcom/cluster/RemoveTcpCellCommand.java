/*
 * Removes one TCP cell through the cell communication monitor. The constructor stores the cluster
 * node and cell id, and serveMethod fetches the LocalClusterService registered as
 * "CellCommunicationServiceMonitor" and calls removeTcpCell on its local service, returning "OK"
 * unless that call throws.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * <code>RemoveTcpCellCommand</code>.
 */
public class RemoveTcpCellCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;
    private String clusterNode = null;
    /**
     * The cell is named by an id here, while AddCellCommand takes a cell name plus endpoint, port,
     * password and the isIngoing flag.
     */
    private String cellId = null;

    public RemoveTcpCellCommand(String clusterNode, String cellId) {
        this.clusterNode = clusterNode;
        this.cellId = cellId;
    }

    public boolean wantExceptionOnMissingNode() {
        return true;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        localService.getLocalService().removeTcpCell(this.clusterNode,
                this.cellId);
        return "OK";
    }
}
