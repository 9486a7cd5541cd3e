package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.TechnicalException;

/**
 * A node of a cell that this cell talks to.
 */
public interface CellNode {

	void checkCellCommunication(long keepAliveTimeout);

	NodeConnection getCellConnection() throws TechnicalException;

	void startCellService();

	void stopCellService();

	/**
	 * CellHelper.encodeCellState maps the same 1, -1 and other values to text.
	 */
	String getConnectionStateAsString();

	/**
	 * @return 1 connected, -1 not connected, 0 unknown
	 */
	int getConnectionState();

	String getOwningCell();

	CellKPIProfiler getKpiProfiler();

	String getNodeName();

	String getUniqueName();

	int getCurrentConnections();
}
