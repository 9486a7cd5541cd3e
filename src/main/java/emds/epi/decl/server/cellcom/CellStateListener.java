package emds.epi.decl.server.cellcom;

/**
 * Is told of the state changes of cells and of new node connections.
 */
public interface CellStateListener {

	/**
	 * The change carries the states before and after the check.
	 */
	void onCellStateEvent(Cell cell, CellStateChange change);

	void onCellNodeConnected(CellNode node);
}
