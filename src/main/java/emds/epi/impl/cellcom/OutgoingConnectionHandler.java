/*
 * Keeps outgoing cell connections topped up over SSL. startMasterService launches a background
 * thread that, every ten seconds, asks the registered CellCommunicationService for its cell nodes
 * and, for each TCP node, opens as many connections as it is short of its maximum. Each connection
 * is an SSL socket wrapped in an OutgoingConnection and started, which receives the cell service
 * given through setCellService, so that setter should be called before starting. Failures are
 * logged and published as error events, and stopMasterService ends the loop.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellCommunicationService;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * this handler is responsible to retrieve all configured outgoing connections and handle them.
 */
public class OutgoingConnectionHandler implements ConfigurableObject {
	private static Logger logger = Logger.getLogger("emds.runtime");
	private CellMasterThread masterThread;
	private CellCommunicationServiceImpl cellService;
	private SSLSocketFactory socketFactory;

	public OutgoingConnectionHandler() throws EpiBaseException {
		try {
			SSLHelper helper = new SSLHelper();
			boolean useTruststore = false;
			// The client context is built with no key or trust material and without a truststore;
			// any failure here is rethrown as a TechnicalException, so the handler cannot exist
			// without a socket factory.
			this.socketFactory = helper.createClientContext(null, null, null,
					useTruststore).getSocketFactory();
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.failed_to_create_ssl_context"), e, false);
		}
	}

	/**
	 * @param cellService
	 */
	public void setCellService(CellCommunicationServiceImpl cellService) {
		this.cellService = cellService;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.baseservices.ConfigurableObject#loadConfiguration(emds.epi.decl.server.baseservices.ConfigurationElement)
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void startMasterService() {
		this.masterThread = new CellMasterThread();
		this.masterThread.start();
	}

	public void stopMasterService() {
		if (this.masterThread!=null){
			// Interrupting wakes the thread from its ten second sleep so it stops promptly instead
			// of finishing the wait.
			this.masterThread.stopProcessing();
			this.masterThread=null;
		}
	}

	/**
	 * <code>CellMasterThread</code>.
	 */
	private class CellMasterThread extends Thread {
		private boolean running = true;

		public CellMasterThread() {
		}

		public void stopProcessing() {
			this.running = false;
			this.interrupt();
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			this.setName(this.getClass().getCanonicalName());
			CellCommunicationService communicationService = ServiceRegistry
					.getServiceInstance("CellCommunicationService", CellCommunicationService.class);
			logger.log(Level.FINER, "Starting processing for cell master");
			while (this.running) {
				try {
					// Only TcpCommCellNode instances are serviced; other node kinds are skipped.
					for (CellNode cellNode : communicationService.getAllCellNodes(false)){
						if (cellNode instanceof TcpCommCellNode){
							logger.info("--          Connecting outgoing CellNode: " + cellNode);
							serviceForCell((TcpCommCellNode) cellNode);
						}
					}

					logger.finer("Waiting 10 seconds for the next cell check");
					// Ten seconds between checks, expressed as 1000 ms times 10.
					Thread.sleep(1000 * 10);
				} catch (Exception e) {
					// An exception raised while stopping, such as the interrupt breaking the
					// sleep, is not logged, and the loop then exits because running is false.
					if (running) {
						logger.log(Level.SEVERE, "Error in cell communication", e);
					}
				}
			}
		}

	}

	/**
	 * @param cell
	 */
	private void serviceForCell(TcpCommCellNode cell) {
		try {
			// The shortfall decides how many sockets to open this round: with a maximum of 3 and 1
			// current connection, two connections are created; zero or a negative value creates
			// none.
			int toEstablish = cell.getMaxConnections() - cell.getCurrentConnections();
			while (toEstablish > 0) {
				toEstablish--;
				logger.log(Level.FINER, "Trying to establish connection to {0}", new Object[]{cell.getUniqueName()});
				createConnection(cell);
			}
		} catch (Exception e) {
			// One failed connection aborts the remaining attempts for this cell until the next
			// check, and the error is also reported through the event engine.
			logger.log(Level.SEVERE, "Error in cell communication", e);
			EventService eventService =
					ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
			EventClient eventClient = eventService.getEventClient();
			SystemEvent tokenEvent = new SystemEvent(EventType.ERROR,
					EventSource.CELL_COMMUNICATION,
					EventActionCell.CONNECT_MASTER_TO_PEER, "Failed to connect to cell [" +
					cell.getUniqueName() +"].", null, EventHelper.createFromThrowable("connect to cell", e));
			eventClient.publishEventEnforced(tokenEvent);
		}
	}

	/**
	 * @param cell
	 * @throws java.io.IOException
	 */
	private void createConnection(TcpCommCellNode cell) throws IOException {
		// The socket factory comes from the constructor, so each connection is an SSL socket to
		// the cell's address and port.
		Socket socket = this.socketFactory.createSocket(cell.getAddress(), cell.getPort());
		OutgoingConnection connection = new OutgoingConnection(this.cellService, cell, socket,
				cell.getPassword());
		connection.start();
	}

}
