/*
 * Declares the administration of cell links. TCP cell nodes and router entries can be added,
 * updated, removed and listed, with add and remove aimed at a named cluster node, while the
 * overview and statistics calls report the current state of the nodes. Like any
 * ConfigurableObject, it is set up from its configuration element.
 */
package emds.epi.decl.server.cellcom.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeEntry;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeStatisticData;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;

import java.util.List;

/**
 * Administration of the cell links and routes of the cluster nodes; each call needs the permission Cell.Admin.
 */
public interface CellCommunicationServiceMonitor extends ConfigurableObject {

	/**
	 * The arguments match the fields of TcpCellData, which updateTcpCell takes whole.
	 */
	void addTcpCell(String clusterNode, String cellName, String nodeName, String tcpEndpoint, String password, int port,
			boolean isIngoing) throws EpiBaseException;

	void updateTcpCell(TcpCellData cellData) throws EpiBaseException;

	/**
	 * @param cellId - the identifier of the stored TCP cell node
	 */
	void removeTcpCell(String clusterNode, String cellId) throws EpiBaseException;

	List<TcpCellData> getTcpCellData() throws EpiBaseException;

	/**
	 * hopCell is the cell that the route to targetCellName goes through, as in CellRouterData.
	 */
	void addRouterEntry(String clusterNode, String targetCellName, String hopCell) throws EpiBaseException;

	void updateRouterEntry(CellRouterData cellRouterData) throws EpiBaseException;

	void removeRouterEntry(String clusterNode, String routerId) throws EpiBaseException;

	List<CellRouterData> getRouterEntries() throws EpiBaseException;

	List<CellNodeEntry> getNodeOverview() throws EpiBaseException;

	List<CellNodeStatisticData> getCellStatistics() throws EpiBaseException;
}
