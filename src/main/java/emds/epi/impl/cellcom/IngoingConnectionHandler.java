package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Handles the creation of ingoing connections from remote cell.
 * This class handles the creation of an ssl-secured socket factory
 * 
 *
 */
public class IngoingConnectionHandler implements ConfigurableObject {

	private static Logger logger = Logger.getLogger("emds.runtime");
	
	/**
	 * port to listen on
	 */
	private int port;

	/**
	 * address to listen on; all addresses when not configured
	 */
	private InetAddress address;
	
	/**
	 * thread processing the connects
	 */
	private CellClientThread clientThread;
	
	/**
	 * Factory create for SSL encrypted connections
	 */
	private SSLServerSocketFactory socketFactory;
	
	/**
	 * The parent service used to create the connection  
	 */
	private CellCommunicationServiceImpl cellService;
	
	/**
	 * Configures the SSL configuration for creation of the connection
	 * 
	 * @throws TechnicalException
	 */
	public IngoingConnectionHandler() throws TechnicalException {
		// Any failure is wrapped in TechnicalException, so a handler never exists without a socket
		// factory.
		try {

		    boolean useTruststore = false;
			socketFactory = new SSLHelper().createServerContext(null, useTruststore).getServerSocketFactory();
			
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_ssl_context"), e, false);
		}
	}
	
	/** 
	 * Sets the parent service used fo creating the connection
	 * 
	 * @param cellService
	 */
	public void setCellService(CellCommunicationServiceImpl cellService) {
		this.cellService = cellService;
	}

	/**
	 * Returns the configured port
	 * @return
	 */
	public int getPort() {
		return port;
	}
	/**
	 * configures the port to listen on for ingoing connections
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Setup ingoing connection point for the cell
	 * 
	 * @param configurationElement
	 * @throws Exception
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

		// The port attribute must be present and numeric. The address is optional; when it is
		// absent, address stays null and the server socket binds to all local addresses.
		port = Integer.parseInt(configurationElement
				.getAttribute("port"));
		if (configurationElement.hasAttribute("address")) {
			// Accepts a host name or a literal address. An unresolvable name throws
			// UnknownHostException.
			address = InetAddress.getByName(configurationElement.getAttribute("address"));
		}
		
	}

	/**
	 * Accept loop: creates the server socket lazily and hands each accepted socket to its own
	 * IngoingConnection.
	 */
	private class CellClientThread extends Thread {
		
		private volatile ServerSocket serverSocket;
		
		private volatile boolean running = true;
		
		public void stopProcessing() {
			running = false;
			// running is cleared before closing. The close makes the blocked accept throw, and
			// that exception is then not reported.
			ResourceHelper.close(serverSocket);
		}
		
		/**
		 * Processing loop
		 */
		@Override
		public void run() {

			EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
			EventClient eventClient = eventService.getEventClient();
			
			// Counts consecutive failures to create the server socket. It is reset once a socket
			// exists.
			int connectCount = 0;
			setName(getClass().getCanonicalName());

		    while (running) {
		        try {
		        	if (serverSocket == null) {
		        		// Backlog of 50 pending connects. A null address binds to all local
		        		// addresses.
		        		serverSocket = socketFactory.createServerSocket(port, 50, address);
		        	}
		        	connectCount = 0;
		            createConnection(serverSocket.accept());
		        } catch (IOException e) {
               	if (running) {
	                   	String errorText = "General error occured. Port: " + port;
	            	   	boolean writeLog = true;
	               		// After a failure to create the socket, waits 10 s before retrying. The
	               		// event is published only on failures 0, 10, 20 and so on, roughly once
	               		// per 100 s; the log line is written every time.
	               		if (serverSocket == null) {
		                   	try {
								Thread.sleep(10000L);
							} catch (InterruptedException e1) {}
		                   	
		                   	errorText = "Failed to create server socket for cell communication on port: " + port;
		    	    	   	if (connectCount % 10 != 0) {
		    	    	   		writeLog = false;
		    	    	   	}
		    	    	   	connectCount++;
	               		}

	               		logger.log(Level.SEVERE, "Error in cell communication. " + errorText, e);
	                   	if (writeLog) {
		                   	SystemEvent tokenEvent = new SystemEvent(
	                   			EventType.ERROR,
	                   			EventSource.CELL_COMMUNICATION,
	                   			EventActionCell.GENERAL_CELL_ERROR,
	                   			errorText,
	                   			null,
	                   			EventHelper.createFromThrowable("cell processing", e));
		    		        eventClient.publishEventEnforced(tokenEvent);
	                   	}
               	}
               	// Every IOException, including one from accept, discards the server socket, so the
               	// next iteration binds a new one.
               	ResourceHelper.close(serverSocket);
               	serverSocket = null;
		        	
		        }
		    }
		}
		
	}
	
	/**
	 * Create service on deployment.
	 */
	public void startCellService() {
		clientThread = new CellClientThread();
		clientThread.start();
	}
	
	
	/**
	 * Stop ingoing connections 
	 */
	public void stopCellService() {
		if (clientThread != null) {
			clientThread.stopProcessing();
			// The reference is dropped, so a later start creates a fresh thread.
			clientThread = null;
		}
	}
	
	/**
	 * Creates a ingoing connection
	 *   
	 * @param inboundSocket
	 * @throws IOException 
	 */
	private void createConnection(Socket inboundSocket) throws IOException {
		
		// Failures are logged and not rethrown, so one bad inbound connection does not stop the
		// accept loop. A connection that was already created is shut down.
		CellConnectionBase connection = null;
		try {
			connection = new IngoingConnection(cellService, inboundSocket);
			connection.start();
		} catch (Throwable e) {
            logger.log(Level.SEVERE, "Failed to create client connection. ", e);
            if (connection != null) {
            	connection.shutdown();
            }
		}
	}

}
