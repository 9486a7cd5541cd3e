package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.NodeConnection;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.util.EventHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Is used by the cell connections to keep track of the active connections
 * to the remote cell. This class decides which connection is chosen to send
 * the response.
 * 
 *
 */
public class NodeConnectionHandler implements CellContextListener {
	
	/**
	 * currently open connection of this node instance
	 */
	private List<CellConnectionBase> connections = new ArrayList<CellConnectionBase>();

	/**
	 * currently pending connection of this node instance.
	 * a connection has parallel activities, therefore moved to 
	 * a new list.
	 */
	private List<CellConnectionBase> pendingConnections = new ArrayList<CellConnectionBase>();
	
	/**
	 * used for round robin to determine the connection used to send the response
	 */
	private int roundRobin = 0;

	protected CellDispatcher dispatcher = null;
	
	/**
	 * indicates the maximum number of connections for the node. eg. could be always one for client connection handlers
	 */
	private int maxConnections = 1;
	
	/**
	 * The single lock guarding both lists. It is the same object as connections.
	 */
	private List<CellConnectionBase> SYNC_POINT = connections;


	/**
	 * constructs handler connected to a reponose dispatcher
	 * @param dispatcher
	 */
	public NodeConnectionHandler(CellDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * returns the number of connections allowed by this node
	 * @return
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * configures max number of connections
	 * @param maxConnections
	 */
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	
	int test = 0;

	/**
	 * Trigger keep alive messages for the active connections
	 * 
	 * @param keepAliveTimeout the keep alive timeout passed to each connection
	 */
	public void keepAlive(long keepAliveTimeout) {
		// A copy is taken under the lock, so keep-alive calls run without holding it, and removals
		// during the loop do not disturb iteration.
		List<CellConnectionBase> activeConnections = new ArrayList<CellConnectionBase>();
		synchronized (SYNC_POINT) {
			activeConnections.addAll(connections);
		}
		
		for (CellConnectionBase conn : activeConnections) {
			try {
				conn.keepConnectionAlive(keepAliveTimeout);
			} catch (IOException e) {

				EventService eventService = 
					ServiceRegistry.getServiceInstance(
						"EventEngine", EventService.class);

				EventClient eventClient = eventService.getEventClient();

				SystemEvent tokenEvent = new SystemEvent(
						EventType.ERROR,
						EventSource.CELL_COMMUNICATION,
						EventActionCell.CELL_PROCESSING,
    	                   "Connection to cell [" + conn.getUniqueNameOfRemote() + "] seems to be lost. Resetting cell connection.",
		    	                null,
		                EventHelper.createFromThrowable("cell communication", e));

                	 eventClient.publishEventEnforced(tokenEvent);
                	 
                	// The failed connection leaves both lists before shutdown, so
                	// getServableConnection no longer picks it.
                	onStopProcessing(conn);
                	conn.shutdown();
			}
		}
	}

	/**
	 * Shutdown connection handler. Shutdowns all active connections
	 */
	public void shutdown() {
		synchronized (SYNC_POINT) {
			// This loop ends only if each connection's shutdown removes it from connections. The
			// lock is re-entrant, so onStopProcessing on this thread can do that.
			while(connections.size() > 0) {
				connections.get(0).shutdown();
			}
		}
	}

	public int getCurrentConnections() {
		synchronized (SYNC_POINT) {
			// Pending connections are counted as well as active ones.
			return connections.size() + pendingConnections.size();
		}
	}
	
	/**
	 * Adds the indicated connection to the current list of pending connections
	 * @param connection
	 */
	@Override
	public void onStartupConnection(CellConnectionBase connection) {
		synchronized (SYNC_POINT) {
			pendingConnections.add(connection);
		}
	}

	/**
	 * Moves the indicated connection to the list of active connections 
	 * @param connection
	 */
	@Override
	public void onStartProcessing(CellConnectionBase connection) {
		synchronized (SYNC_POINT) {
			// Both list changes happen under one lock, so a connection is never seen in both lists
			// or in neither.
			pendingConnections.remove(connection);
			connections.add(connection);
		}
	}
	
	@Override
	public void onStopProcessing(CellConnectionBase connection) {
		synchronized (SYNC_POINT) {
			connections.remove(connection);
			// Removes from both lists, so stopping works whether or not processing ever started.
			pendingConnections.remove(connection);
		}
	}

	/**
	 * Returns the next connection to use (round robin)
	 * @return
	 * @throws TechnicalException
	 */
	public NodeConnection getServableConnection() throws TechnicalException {

		synchronized (SYNC_POINT) {
			if (connections.size() == 0) {
				// Pending connections are never chosen. Having only pending ones still throws.
				throw new TechnicalException("No active cell connection available", true);
			}

			// The index is advanced before use. With 3 connections and roundRobin 0, the picks are
			// 1, 2, 0. Taking the modulo by the current size keeps the index valid after removals.
			roundRobin = (roundRobin + 1) % connections.size();
			return connections.get(roundRobin);
		}
	}

	public CellDispatcher getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(CellDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

}
