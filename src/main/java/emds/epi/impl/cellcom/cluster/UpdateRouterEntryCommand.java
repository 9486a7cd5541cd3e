/*
 * Sends a whole CellRouterData object to the monitor's updateRouterEntry in a single call; unlike
 * the add and remove commands it carries no separate cluster node string, so that call receives
 * only this object.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * <code>UpdateRouterEntryCommand</code>.
 */
public class UpdateRouterEntryCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;
    /**
     * Kept by reference as given to the constructor and handed on unchanged in serveMethod; null
     * is not checked here.
     */
    private CellRouterData routerData = null;

    public UpdateRouterEntryCommand(CellRouterData routerData) {
        this.routerData = routerData;
    }

    /**
     * Fixed at true, matching the other state-changing commands.
     */
    public boolean wantExceptionOnMissingNode() {
        return true;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        localService.getLocalService().updateRouterEntry(this.routerData);
        return "OK";
    }
}
