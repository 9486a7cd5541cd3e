/*
 * Asks the cell communication monitor to add a TCP cell. The constructor stores every argument in
 * fields, and serveMethod later fetches the LocalClusterService registered as
 * "CellCommunicationServiceMonitor" and passes those values to addTcpCell on its local service,
 * returning "OK" once that call returns without throwing.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * <code>AddCellCommand</code>.
 */
public class AddCellCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;
    /**
     * These seven fields are set only in the constructor and go to addTcpCell in the same order
     * they are listed, so that order has to match addTcpCell's parameter order.
     */
    private String clusterNode = null;
    private String cellName = null;
    private String nodeName = null;
    private String tcpEndpoint = null;
    private String password = null;
    private int port = 0;
    private boolean isIngoing = false;

    public AddCellCommand(String clusterNode, String cellName,
            String nodeName, String tcpEndpoint, String password, int port,
            boolean isIngoing) {
        this.clusterNode = clusterNode;
        this.cellName = cellName;
        this.nodeName = nodeName;
        this.tcpEndpoint = tcpEndpoint;
        this.password = password;
        this.port = port;
        this.isIngoing = isIngoing;
    }

    /**
     * Fixed at true, unlike GetCellNodeOverviewCommand, which answers false here.
     */
    public boolean wantExceptionOnMissingNode() {
        return true;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        localService.getLocalService().addTcpCell(this.clusterNode,
                this.cellName, this.nodeName, this.tcpEndpoint, this.password,
                this.port, this.isIngoing);
        return "OK";
    }
}
