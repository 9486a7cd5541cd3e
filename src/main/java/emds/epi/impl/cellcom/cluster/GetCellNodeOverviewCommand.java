/*
 * Reads the node overview from the local cell communication monitor service and returns it as a
 * list; it takes no constructor arguments, so every instance asks the same question.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeEntry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

import java.util.ArrayList;

/**
 * <code>GetCellNodeOverviewCommand</code>.
 */
public class GetCellNodeOverviewCommand
        extends TransientClusterCommand<ArrayList<CellNodeEntry>> {

    private static final long serialVersionUID = 1L;

    /**
     * Both this and wantExceptionOnMissingNode answer false here, while the state-changing
     * commands declare only wantExceptionOnMissingNode and answer true.
     */
    public boolean throwExceptionOnCommError() { return false; }

    public boolean wantExceptionOnMissingNode() {
        return false;
    }

    @Override
    public ArrayList<CellNodeEntry> serveMethod() throws EpiBaseException {
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        // Copies the overview into a new ArrayList, which matches the declared return type
        // whatever collection getNodeOverview hands back.
        return new ArrayList<>(localService.getLocalService().
                getNodeOverview());
    }
}
