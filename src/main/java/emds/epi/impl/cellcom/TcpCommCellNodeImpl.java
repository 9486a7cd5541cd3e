/*
 * Models one named TCP node of a cell, holding its endpoint, resolved address, port, optional
 * password and a message profiler. The fields are filled either from monitoring data by
 * initializeAndConfigure or from a configuration element by loadConfiguration. Only initialize and
 * initializeAndConfigure create the connection handler, which the keep-alive, connection, stop and
 * connection-count methods delegate to, so one of them must run first. A started flag, set by
 * startCellService and cleared by stopCellService, decides how connection state is reported.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.cellcom.CellKPIProfiler;
import emds.epi.decl.server.cellcom.NodeConnection;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.impl.security.TwoWayPassword;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpCommCellNodeImpl implements TcpCommCellNode, ConfigurableObject {
	private static final Logger logger = LoggerFactory.getLogger(TcpCommCellNodeImpl.class);
	/**
	 * Null until initialize or initializeAndConfigure runs; each call replaces the previous
	 * handler.
	 */
	private NodeConnectionHandler connectionHandler;

	/**
	 * Null for an ingoing node whose endpoint is "*", otherwise the endpoint resolved through
	 * InetAddress.getByName.
	 */
	private InetAddress adress;
	private String endpoint;
	private String nodeName;
	private String owningCell;
	private String uniqueName;
	private int port;
	private TwoWayPassword password;
	private boolean isStarted = false;
	private String cellId;
	private boolean ingoing;
	/**
	 * The same instance is returned by both getKpiProfiler and getMessageProfiler.
	 */
	private CellKPIProfiler messageUsageProfiler=new CellKPIProfiler();
	
	
	@Override
	public CellKPIProfiler getKpiProfiler(){
		return messageUsageProfiler;
	}
	
	public CellKPIProfiler getMessageProfiler(){
		return messageUsageProfiler;
	}
	
	public String getCellId() {
		return cellId;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getPassword()
	 */
	@Override
	public TwoWayPassword getPassword() {
		return password;
	}

	/**
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getEndpoint()
	 */
	@Override
	public String getEndpoint() {
		return endpoint;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getContextListener()
	 */
	@Override
	public CellContextListener getContextListener() {
		return connectionHandler;
	}

	@Override
	public void checkCellCommunication(long keepAliveTimeout) {
		connectionHandler.keepAlive(keepAliveTimeout);
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#initialize(emds.epi.impl.cellcom.CellDispatcher)
	 */
	@Override
	public void initialize(CellDispatcher dispatcher) {
		// Only the handler is replaced; the endpoint, names, port and password keep their current
		// values.
		connectionHandler = new NodeConnectionHandler(dispatcher);
	}

	/**
	 * @param dispatcher
	 * @param data
	 * @throws EpiBaseException
	 */
	public void initializeAndConfigure(CellDispatcher dispatcher, TcpCellData data) throws EpiBaseException {
		connectionHandler = new NodeConnectionHandler(dispatcher);
		cellId=data.getIdentifier();
		endpoint = data.getTcpEndpoint();
		ingoing=data.isIngoing();
		try {
			if (data.isIngoing()){
				// "*" on the ingoing side leaves the address unset
				if ((endpoint!=null) && endpoint.equals("*")){
					adress=null;
				} else {
					adress =  InetAddress.getByName(endpoint);
				}
			} else {
				// Outgoing nodes get no "*" shortcut, so their endpoint is always looked up.
				adress =  InetAddress.getByName(endpoint);				
			}
		} catch (UnknownHostException e) {
			// By this point the handler, cellId, endpoint and ingoing are already updated, while
			// the names, password and port still hold their earlier values.
			throw new TechnicalException("Failed to resolve endpoint", e, true);
		}
		nodeName = data.getNodeName();
		owningCell = data.getCellName();
		uniqueName = CellHelper.makeUniqueCellNodeName(owningCell, nodeName);
		// Without a password in the data, any earlier password is kept rather than cleared.
		if (data.getPassword() != null) {
			// The password is built with createFromEncryptedData here, whereas loadConfiguration
			// uses createFromData.
			this.password = TwoWayPassword.createFromEncryptedData(data.getPassword());
		}
		this.port = data.getPort();
	}

	/**
	 * @param configurationElement
	 * @throws Exception
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// Only the exact value "ingoing" sets the flag. Any other mode, including the "undefined"
		// default, leaves ingoing at its earlier value rather than setting it false.
		String mode=configurationElement.getAttribute("mode", "undefined");
		if ((mode!=null) && mode.equals("ingoing")){
			ingoing=true;
		} 
		
		endpoint = configurationElement.getAttribute("endpoint");
		if (ingoing && (endpoint!=null) && endpoint.equals("*")){
			adress=null;
		} else {
			// A lookup failure propagates as UnknownHostException through the throws clause
			// instead of being wrapped.
			adress = InetAddress.getByName(endpoint);			
		}
		nodeName = configurationElement.getAttribute("name");
		// Without a cell attribute the node name also serves as the cell name when the unique name
		// is built.
		owningCell = configurationElement.getAttribute("cell", nodeName);
		uniqueName = CellHelper.makeUniqueCellNodeName(owningCell, nodeName);
		// Nodes loaded from configuration get the fixed id "INTERNAL" instead of one taken from
		// data.
		cellId = "INTERNAL";
		// This is logged before the password and port are read, but toString uses only uniqueName
		// and ingoing, which are already set.
		logger.info("--          LOADED CellNode: " + this);
		if (configurationElement.hasAttribute("password")) {
			this.password = TwoWayPassword
					.createFromData(configurationElement.getAttribute("password"));
		}
		// A missing port attribute gives -1, and a non-numeric value throws NumberFormatException.
		this.port = Integer.parseInt(configurationElement.getAttribute("port", "-1"));
	}
	
	@Override
	public NodeConnection getCellConnection() throws TechnicalException {
		return connectionHandler.getServableConnection();
	}

	@Override
	public void startCellService() {
		this.isStarted = true;
	}

	@Override
	public void stopCellService() {
		// The handler is shut down before the flag is cleared; without a prior initialize call
		// this fails.
		connectionHandler.shutdown();
		isStarted = false;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getAddress()
	 */
	@Override
	public InetAddress getAddress() {
		return adress;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getCurrentConnections()
	 */
	@Override
	public int getCurrentConnections() {
		return connectionHandler.getCurrentConnections();
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getMaxConnections()
	 */
	@Override
	public int getMaxConnections() {
		return connectionHandler.getMaxConnections();
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.cellcom.TcpCommCellNode#getPort()
	 */
	@Override
	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return this.isStarted;
	}

	@Override
	public String getConnectionStateAsString() {
		if (!isStarted) {
			return "Unknown";
		} else if (connectionHandler.getCurrentConnections() == 0) {
			return "Not connected";
		} else {
			return "Connected";
		}
	}

	@Override
	public int getConnectionState() {
		// Uses the same cases as getConnectionStateAsString: 0 when not started, -1 when started
		// with zero connections, otherwise 1.
		if (!isStarted) {
			return 0;
		} else if (connectionHandler.getCurrentConnections() == 0) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	public void setPassword(TwoWayPassword password) {
		this.password = password;
	}

	@Override
	public String getOwningCell() {
		return this.owningCell;
	}

	@Override
	public String getNodeName() {
		return this.nodeName;
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}
	
	/**
	 * true if ingoing connections are allowed from remote
	 */
	@Override
	public boolean isIngoing(){
		return ingoing;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.uniqueName+"["+ingoing+"]";
	}

}
