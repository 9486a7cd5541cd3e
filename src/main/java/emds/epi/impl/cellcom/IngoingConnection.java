package emds.epi.impl.cellcom;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellCommunicationService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Realizes a ingoing centralized connection between a parent cell service and a remote cell 
 * server. Message used for intra cell communication are distributed to a 
 * remote node.
 * 
 *
 */
public class IngoingConnection extends CellConnectionBase {

	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * creates a ingoing connections
	 * 
	 * @param cellService - the cell service used to handle the message
	 * @param servedSocket - the socket for the connection
	 * 
	 * @throws IOException - if stream creation fails
	 */
	public IngoingConnection(CellCommunicationServiceImpl cellService, Socket servedSocket) throws IOException {
		// Owner cell and context listener are set later, in connectProcedure, once the peer has
		// identified itself.
		super(cellService, null, servedSocket);
	}
	
	/**
	 * Connect procedure executed by the node that may communicate with a connected cell
	 * @throws IOException
	 */
	@Override
	protected void connectProcedure() throws IOException {
		// Handshake order: read CONNECT.REQUEST, reply CONNECT.RESPONSE followed by 0, read the
		// peer protocol version, read the cell name, then the password. Any mismatch ends the
		// connection with an IOException.
		logger.log(Level.INFO, "Starting client connect procedure");
	    
		// wait for the client to start communication 
		String command = in.readUTF(); 

		logger.log(Level.INFO, "Received command {0}",command);
		
		
		if (!"CONNECT.REQUEST".equals(command)) {
			throw new IOException("Invalid connect request received");
		}

		out.writeUTF("CONNECT.RESPONSE");
		out.writeInt(0);
	    
	    setRemoteCellProtocollVersion(in.readInt());

	    // get the cellname from client
	    String cellName = in.readUTF(); 

		logger.log(Level.INFO, "Received cellname {0}",cellName);

	    // check cell name if configured
	    CellCommunicationService communicationService = ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationService.class);
	    // The configured node for an incoming cell name must be a TcpCommCellNode; any other type
	    // fails with ClassCastException.
	    TcpCommCellNode cell = (TcpCommCellNode) communicationService.getCellNode(cellName);

	    if (cell != null) { 
		      // check IP of incoming calll
		      InetAddress cell_addr = cell.getAddress();
		      InetAddress socket_addr = servedSocket.getInetAddress();
		      
		      // Without a configured address, any source address is accepted and only the password
		      // check applies.
		      if (cell_addr == null) {
				logger.log(Level.INFO, "Skipping adress check. Connection received from " + socket_addr.toString());
		      } else {
		    	  logger.info("checking address of remote peer " +  cellName + " - endpoint: " + cell.getEndpoint() +  " - inetAddress: " + cell.getAddress().toString());
			      
			      if (!cell_addr.equals(socket_addr)) {
			    	logger.severe("cell address from configuration = " + cell_addr.toString() + " - socket address = " + socket_addr.toString());
				    throw new IOException("Remote peer not allowed. Address not allowed");
			      } 
		      }

		      logger.log(Level.INFO,"checking password of remote peer.");
		      // The password is read only after the address check, so a rejected address ends the
		      // handshake before any credentials are received.
		      String perrPassword = in.readUTF(); // get the password of the peer
		      if (!cell.getPassword().equals(perrPassword)) {
		    	  throw new IOException("Remote peer not allowed. Credentials are invalid");
		      }
		      
		      logger.log(Level.INFO,"Connection successfully established.");
		      // Listener and owner are set only after every check has passed.
		      setContextListener(cell.getContextListener());
		      setOwnerCell(cell);
	       
	    } else {

			logger.log(Level.SEVERE, "cellname not configured {0}",cellName);
			throw new IOException("Invalid connect request received.");

	    }
	}
}
