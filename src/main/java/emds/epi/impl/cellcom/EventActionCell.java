package emds.epi.impl.cellcom;

public enum EventActionCell {

	/**
	 * used for error on connection to a remote cell
	 */
	CONNECT_MASTER_TO_PEER,

	/**
	 * used for general errors in cell communication
	 */
	GENERAL_CELL_ERROR,
	
	/**
	 * used to log incoming cell connection request
	 */
	CELL_CONNECT_REQUEST,
	
	/**
	 * used to log cell message processin errors
	 */
	CELL_PROCESSING,
	
	/**
	 * used to log established connection to a cell
	 */
	CELL_CONNECT_OK;
}
