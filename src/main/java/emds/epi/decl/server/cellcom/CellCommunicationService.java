package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;

import java.util.List;
import java.util.Set;

/**
 * The communication of this cell node with the other cells.
 */
public interface CellCommunicationService {

	/**
	 * Holds received messages back until each token handed out is resumed
	 */
	String suspendDelivery();

	/**
	 * Every token from suspendDelivery must be resumed exactly once, also on failure, or received
	 * messages stay held back.
	 */
	void resumeDelivery(String token);

	/**
	 * True while any handed-out token is still not resumed.
	 */
	boolean isDeliverySuspended();

	void addTcpCellNode(TcpCellData cellData) throws EpiBaseException;

	void removeTcpCellNode(String tcpIdentifier) throws EpiBaseException;

	List<TcpCellData> getTcpCellData() throws EpiBaseException;

	List<TcpCellData> getActiveTcpCellData() throws EpiBaseException;

	void addRouterEntry(CellRouterData routerData) throws EpiBaseException;

	void removeRouterEntry(String routerIdentifier) throws EpiBaseException;

	List<CellRouterData> getRouterEntries() throws EpiBaseException;

	List<CellRouterData> getActiveRouterEntries() throws EpiBaseException;

	/**
	 * On a TechnicalException, isTemporary tells whether a later try may reach the cell.
	 */
	CellNode getCellNodeForCell(String cellName) throws TechnicalException;

	Set<CellNode> getAllNodesOfAllCells();

	Set<CellNode> getAllCellNodes(boolean ingoing);

	/**
	 * @param uniqueCellNodeName - cell and node name joined by a comma
	 */
	CellNode getCellNode(String uniqueCellNodeName);

	String getUniqueLocalCellName();
}
