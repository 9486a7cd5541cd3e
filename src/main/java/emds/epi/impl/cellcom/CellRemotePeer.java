package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cellcom.CellKPIProfiler;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.NodeConnection;

import java.io.IOException;

/**
 * Shadow representativ of a cell in a peer cell. This class is only seen locally within a cell
 * 
 *
 */
public class CellRemotePeer implements CellNode {

    /**
     * cell name (also unique)
     */
    private String cellName;
    
    /**
     * transiently used to store the id of a cell
     */
    private String cellId;
    
    /**
     * responsible for the communication with the outside world
     */
    private CellRemoteConnection communicator;
    
    /**
     * used to access the route to a target cell.
     */
    private CellRouter router;

    /**
     * flag to control ping services
     */
    private boolean isRunning = false;
    
    /**
     * Connection state: 0 means not yet checked, 1 means the last ping was answered, -1 means it
     * failed. getConnectionStateAsString maps exactly these three values.
     */
    private int connectionState = 0;
    
    /**
     * Holds the profile values for messages from/to this cell.
     */
    private CellKPIProfiler messageUsageProfiler = new CellKPIProfiler();

    /**
     * The connection receives this peer before the name, id and router fields are assigned.
     */
    public CellRemotePeer(String cellId, String cellName, CellRouter router) {
        communicator = new CellRemoteConnection(this);
        this.cellName = cellName;
        this.cellId = cellId;
        this.router = router;
    }

    public String getCellId() {
        return cellId;
    }
    
    public String getCellName() {
        return cellName;
    }

    /**
     * Returns the node used to reach this cell, as resolved by the router.
     * 
     * @return
     * @throws TechnicalException 
     */
    public CellNode getHopNode() throws TechnicalException {
        // The route is resolved by cell name, not by cell id.
        return router.getHopNode(cellName);
    }

    /**
     * Used to ping the remote peer
     * 
     * @param keepAliveTimeout - the no response timeout
     */
    @Override
    public void checkCellCommunication(long keepAliveTimeout) {
        CellPingMessage ping = new CellPingMessage();
        ping.setWantResponse(true);
        try {
            // Only an IOException marks the peer as not connected. Other exceptions propagate and
            // leave the state as it was.
            communicator.sendSynchronous(ping, keepAliveTimeout);
            connectionState = 1; 
        } catch (IOException e) {
            connectionState = -1;
        }
        
        
    }
    
    /**
     * Returns a reference to the connection used to communicate with the remote cell
     * 
     */
    @Override
    public NodeConnection getCellConnection() throws TechnicalException {
        return communicator;
    }

    /**
     * Called on activation of service
     */
    @Override
    public void startCellService() {
        isRunning = true;
        // Restarting resets the state to unknown, so the next getConnectionState call pings again.
        connectionState = 0;
    }

    /**
     * Called on deactivation of cell communication
     */
    @Override
    public void stopCellService() {
        // Stopping keeps the last known state. While stopped, getConnectionState no longer
        // triggers a ping.
        isRunning = false;
    }
    
    /**
     * flag indicating whether the service is running
     * @return
     */
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public String getConnectionStateAsString() {
        int currentState = getConnectionState();
        if (currentState == 1) {
            return "Connected";
        }
        if (currentState == -1) {
            return "Not connected";
        }
        
        return "Unknown";
    }
    
    @Override
    public int getConnectionState() {
        // A ping runs only while running and only while the state is still 0. It is sent
        // synchronously with a 30000 ms (30 s) timeout, so this getter can block.
        if (isRunning && connectionState == 0) {
            // no state yet - trigger a check 
            checkCellCommunication(30000L);
        }
        
        return connectionState;
    }

    @Override
    public String getOwningCell() {
        return cellName;
    }

    @Override
    public CellKPIProfiler getKpiProfiler() {
        return messageUsageProfiler;
    }

    @Override
    public String getNodeName() {
        return cellName;
    }

    @Override
    public String getUniqueName() {
        return cellName + "@" + cellName ; 
    }

    @Override
    public int getCurrentConnections() {
        // A remote peer always reports exactly one connection.
        return 1;
    }

    
    
    
}
