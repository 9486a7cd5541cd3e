/*
 * Callbacks taking a connection, for its startup and processing start and stop.
 */
package emds.epi.impl.cellcom;

public interface CellContextListener {

	void onStartupConnection(CellConnectionBase connection);
	
	void onStartProcessing(CellConnectionBase connection);

	void onStopProcessing(CellConnectionBase connection);

	
}
