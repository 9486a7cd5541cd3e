/*
 * Front end for the cell communication monitor across a cluster. Each monitor operation first
 * checks the "Cell.Admin" permission, then does one of three things: it sends a command object to
 * one named cluster node, it asks every node at once and merges the lists they return, or it reads
 * from the local monitor it finds through the service registry. loadConfiguration creates and
 * configures the local monitor, so getLocalService returns null until that has run.
 */
package emds.epi.impl.cellcom.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeEntry;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeStatisticData;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.cellcom.CellCommunicationServiceMonitorImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>CellCommunicationServiceMonitorCluster</code>.
 */
public class CellCommunicationServiceMonitorCluster
        implements CellCommunicationServiceMonitor,
        LocalClusterService<CellCommunicationServiceMonitor> {

    /**
     * Holds the node's own monitor implementation, which getLocalService hands out; it stays null
     * until loadConfiguration assigns it.
     */
    private CellCommunicationServiceMonitor localMonitor = null;

    @Override
    public void loadConfiguration(
            ConfigurationElement configurationElement) throws Exception {
        // Each call builds a fresh implementation and replaces any earlier one, which is then no
        // longer referenced here; the new instance reads the same configuration element.
        this.localMonitor = new CellCommunicationServiceMonitorImpl();
        this.localMonitor.loadConfiguration(configurationElement);
    }

    public void releaseService() {

    }

    @Override
    public CellCommunicationServiceMonitor getLocalService() {
        return this.localMonitor;
    }

    @Override
    public void addTcpCell(String clusterNode, String cellName, String nodeName,
            String tcpEndpoint, String password, int port, boolean isIngoing)
            throws EpiBaseException {
        // The permission check comes first, so the registry lookup and the command are reached
        // only after it returns.
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);

        // The command runs on the node named by clusterNode, and the same node name also travels
        // inside the command; the third argument is always null here.
        clusterService.executeNodeCommand(clusterNode,
                new AddCellCommand(clusterNode, cellName, nodeName, tcpEndpoint,
                        password, port, isIngoing),
                null);

    }

    @Override
    public void updateTcpCell(TcpCellData cellData) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);

        // There is no node parameter, so the target node is taken from the cell data's owning
        // node.
        clusterService.executeNodeCommand(cellData.getOwningNode(),
                new UpdateTcpCellDataCommand(cellData), null);

    }

    @Override
    public void removeTcpCell(String clusterNode, String cellId)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);

        clusterService.executeNodeCommand(clusterNode,
                new RemoveTcpCellCommand(clusterNode, cellId), null);

    }

    @Override
    public List<TcpCellData> getTcpCellData() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        // Only the local service found in the registry under "CellCommunicationServiceMonitor" is
        // asked, and no cluster command is sent; the registry entry is used instead of the
        // localMonitor field.
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        return localService.getLocalService().getTcpCellData();
    }

    @Override
    public void addRouterEntry(String clusterNode, String targetCellName,
            String hopCell) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);

        clusterService.executeNodeCommand(clusterNode,
                new AddRouterCommand(clusterNode, targetCellName, hopCell),
                null);

    }

    @Override
    public void updateRouterEntry(CellRouterData cellRouterData)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);

        // The target node is the router data's orchestra node, so that value decides which node
        // applies the update.
        clusterService.executeNodeCommand(cellRouterData.getOrchestraNode(),
                new UpdateRouterEntryCommand(cellRouterData), null);

    }

    @Override
    public void removeRouterEntry(String clusterNode, String routerId)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);

        clusterService.executeNodeCommand(clusterNode,
                new RemoveRouterEntryCommand(clusterNode, routerId), null);

    }

    @Override
    public List<CellRouterData> getRouterEntries() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        // Like getTcpCellData, this reads only through the registry's local service rather than
        // querying every node.
        LocalClusterService<CellCommunicationServiceMonitor> localService = ServiceRegistry
                .getServiceInstance("CellCommunicationServiceMonitor",
                        LocalClusterService.class);
        return localService.getLocalService().getRouterEntries();
    }

    @Override
    public List<CellNodeEntry> getNodeOverview() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);
        List<CellNodeEntry> resultList = new ArrayList<>();
        // The answers come back as a map, and its keys are compared with the cluster node names
        // below; each value is that node's reply.
        Map<String, Serializable> result = clusterService
                .executeClusterCommand(new GetCellNodeOverviewCommand(), null);
        for (Map.Entry<String, Serializable> entry : result.entrySet()) {
            // Values that are not lists are skipped, and list values are cast without a check, so
            // their elements are assumed to be CellNodeEntry.
            if (entry.getValue() instanceof List) {
                resultList.addAll((List<CellNodeEntry>) entry.getValue());
            }
        }

        // nodes that gave no answer get a placeholder entry
        for (String node : clusterService.getClusterNodes()) {
            // A node is missing only when its key is absent. For example, if the nodes are A, B
            // and C and only A and B answered, C gets one entry with an empty first field and
            // "Undefined" twice. A node whose key exists but whose value is not a list gets
            // neither entries nor a placeholder.
            if (!result.containsKey(node)) {
                resultList.add(new CellNodeEntry("",
                        node, "Undefined",
                        "Undefined"));
            }
        }

        return resultList;
    }

    @Override
    public List<CellNodeStatisticData> getCellStatistics()
            throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        ClusterService clusterService = ServiceRegistry
                .getServiceInstance("ClusterService", ClusterService.class);
        List<CellNodeStatisticData> resultList = new ArrayList<>();
        Map<String, Serializable> result = clusterService
                .executeClusterCommand(new GetCellNodeStatisticsCommand(),
                        null);
        // The merge works as in getNodeOverview, but nodes that did not answer add nothing here,
        // because no placeholder step follows.
        for (Map.Entry<String, Serializable> entry : result.entrySet()) {
            if (entry.getValue() instanceof List) {
                resultList.addAll((List<CellNodeStatisticData>) entry.getValue());
            }
        }
        // With no list answers, the result is an empty list rather than null.
        return resultList;
    }

}
