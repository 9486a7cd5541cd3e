/*
 * Sends a whole TcpCellData object to the monitor's updateTcpCell through the LocalClusterService
 * registered as "CellCommunicationServiceMonitor", returning "OK" when the update call returns
 * normally.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * <code>UpdateTcpCellDataCommand</code>.
 */
public class UpdateTcpCellDataCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;
    /**
     * Kept by reference as passed to the constructor and forwarded unchanged; unlike
     * AddCellCommand, no cluster node string travels beside it.
     */
    private TcpCellData cellData = null;

    public UpdateTcpCellDataCommand(TcpCellData cellData) {
        this.cellData = cellData;
    }

    public boolean wantExceptionOnMissingNode() {
        return true;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        // An EpiBaseException raised here propagates out of serveMethod, so "OK" is never returned
        // for a failed update.
        localService.getLocalService().updateTcpCell(this.cellData);
        return "OK";
    }
}
