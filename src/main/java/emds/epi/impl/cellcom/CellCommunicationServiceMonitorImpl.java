/*
 * Gives a monitor access to cell communication administration. Each method apart from
 * loadConfiguration and releaseService first checks the Cell.Admin permission, then looks up
 * CellCommunicationService in the service registry by name and delegates to it. Add methods build
 * TcpCellData or CellRouterData from separate arguments. Update methods replace an entry by
 * removing it and adding it again under one runtime context. The overview and statistics methods
 * turn the service's active entries and cell nodes into flat data objects, and no state is kept
 * between calls.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellCommunicationService;
import emds.epi.decl.server.cellcom.CellKeyPerformanceIndicator;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cellcom.monitor.data.CellKpiValue;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeEntry;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeStatisticData;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CellCommunicationServiceMonitorImpl implements CellCommunicationServiceMonitor {

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }

    /**
     * The fields of the new TcpCellData are copied one by one from the arguments, and clusterNode
     * is not among them.
     */
    public void addTcpCell(String clusterNode, String cellName,
                           String nodeName, String tcpEndpoint, String password,
                           int port, boolean isIngoing) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        TcpCellData data = new TcpCellData();
        data.setCellName(cellName);
        data.setNodeName(nodeName);
        data.setTcpEndpoint(tcpEndpoint);
        data.setPassword(password);
        data.setPort(port);
        data.setIngoing(isIngoing);
        cellCommService.addTcpCellNode(data);
    }
    
    public void updateTcpCell(TcpCellData cellData) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        // The removal and the add share one context handle, which is committed only after both
        // calls return. On an EpiBaseException it is rolled back and the exception is rethrown,
        // and close runs on every path.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try{
            // The old entry is found by the identifier carried in cellData itself, so the
            // replacement keeps that identifier.
            cellCommService.removeTcpCellNode(cellData.getIdentifier());
            cellCommService.addTcpCellNode(cellData);
            handle.commit();
        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } finally{
            handle.close();
        }
    }

    public void removeTcpCell(String clusterNode, String cellName) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        // The entry is removed by the cell name, whereas updateTcpCell removes by the identifier.
        cellCommService.removeTcpCellNode(cellName);
    }

    public List<TcpCellData> getTcpCellData() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        return cellCommService.getTcpCellData();
    }


    public void addRouterEntry(String clusterNode, String targetCellName,
                               String hopCell) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        // Only the hop and target cell are set here; no router id is assigned in this method.
        CellRouterData data = new CellRouterData();
        data.setHopName(hopCell);
        data.setTargetCell(targetCellName);
        cellCommService.addRouterEntry(data);
    }

    public void updateRouterEntry(CellRouterData cellRouterData) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        // This follows the same remove-then-add pattern as updateTcpCell, keyed by the router id,
        // with commit only after both calls and rollback on an EpiBaseException.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try{
            cellCommService.removeRouterEntry(cellRouterData.getRouterId());
            cellCommService.addRouterEntry(cellRouterData);
            handle.commit();
        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } finally{
            handle.close();
        }

    }

    public void removeRouterEntry(String clusterNode,
                                  String routerEntry) throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        // The routerEntry string is passed on as the key of the removal.
        cellCommService.removeRouterEntry(routerEntry);
    }

    public List<CellRouterData> getRouterEntries() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);    
        return cellCommService.getRouterEntries();
    }
    
    public List<CellNodeEntry> getNodeOverview() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        // Only active entries are listed, with routers first and then TCP cells. For example, two
        // active routers and one outgoing cell give three entries: two typed ROUTER followed by
        // one typed CELL.OUTGOING. A null list from the service is skipped, so if both are null
        // the result is an empty list rather than null.
        List<CellNodeEntry> result = new ArrayList<CellNodeEntry>();
        List<CellRouterData> routerData = cellCommService.getActiveRouterEntries();
        List<TcpCellData> cellData = cellCommService.getActiveTcpCellData();
        if(routerData != null){
            //Fill the router part 
            for(CellRouterData router : routerData){
                // Router rows have no cell name, so the first field is null and the target cell
                // fills the node position.
                result.add(new CellNodeEntry(null,router.getTargetCell(),"ROUTER",router.getConnectionState()));
            }
        }
        if(cellData != null){
            for(TcpCellData cell : cellData){
                // The type string depends only on the ingoing flag, so every TCP cell is tagged
                // either CELL.INGOING or CELL.OUTGOING.
                result.add(new CellNodeEntry(cell.getCellName(),cell.getNodeName(),cell.isIngoing() ? "CELL.INGOING" : "CELL.OUTGOING",cell.getState()));
            }
        }
        return result;
    }
    
    public List<CellNodeStatisticData> getCellStatistics() throws EpiBaseException {
        SecurityContext.checkUserPermission("Cell.Admin");
        CellCommunicationService cellCommService =
            ServiceRegistry.getServiceInstance("CellCommunicationService",
                                                                         CellCommunicationService.class);
        Set<CellNode> cellNodes = cellCommService.getAllNodesOfAllCells();
        List<CellNodeStatisticData> result = new ArrayList<CellNodeStatisticData>();
        // A null set from the service gives an empty list, so callers never receive null here.
        if(cellNodes == null){
            return result;
        }
        for(CellNode cellNode : cellNodes){
            CellNodeStatisticData entry = new CellNodeStatisticData();
            // Every entry gets the same cluster node id, the id of the node this code runs on,
            // whichever cell the node belongs to.
            entry.setClusterNode(BaseNodeData.getNodeId());
            entry.setCellName(cellNode.getOwningCell());
            entry.setNodeName(cellNode.getNodeName());
            entry.setConnectionState(cellNode.getConnectionStateAsString());
            entry.setActiveConnections(cellNode.getCurrentConnections());
            List<CellKeyPerformanceIndicator> kpis = cellNode.getKpiProfiler().getKpiUsage();
            List<CellKpiValue> cellKpiValues = new ArrayList<CellKpiValue>();
            // Each KPI contributes one snapshot, kept in the order the profiler returns them.
            for(CellKeyPerformanceIndicator kpiEntries : kpis){
                cellKpiValues.add(kpiEntries.getSnapShot());
            }
            entry.setCellKpiValues(cellKpiValues);
            result.add(entry);
        }
        return result;
    }

    public void releaseService() {
    }

}
