package emds.epi.impl.cellcom;

import emds.epi.decl.server.cellcom.CellMessage;

/**
 * Represents a work item to execute messages from a remote cell in parallelized form
 * 
 *
 */
public class CellWorkEntry {
	
	/**
	 * connection used to execute the message
	 */
	private CellConnectionBase connection;
	
	/**
	 * message executed on server 
	 */
	private CellMessage cellMessage;
	
	
	/**
	 * Creates a work item 
	 * 
	 * @param connection - connection used to execute the message
	 * @param cellMessage - message executed on server
	 */
	public CellWorkEntry(CellConnectionBase connection, CellMessage cellMessage) {
		this.connection = connection;
		this.cellMessage = cellMessage;
	}

	/**
	 * Executes the message on the server
	 * 
	 * @throws Throwable
	 */
	public void process() throws Throwable {
		try {
			connection.executeMessage(cellMessage);
		} catch (Throwable e) {
			connection.shutdown();
			throw e;
		} 
	}

}
