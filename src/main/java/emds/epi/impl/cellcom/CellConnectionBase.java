/*
 * Serves one TCP socket to a remote cell node as its own thread. A subclass performs the handshake
 * in connectProcedure, after which run reads framed messages in a loop and passes requests
 * addressed to the local cell to the service for execution. Outgoing frames go through sendPacket,
 * which writes header fields and body under a lock with a timeout so concurrent senders cannot
 * interleave frames. Synchronous sends register a dispatcher callback before writing, and the read
 * loop signals it when a RESP frame with the same identifier arrives. Any read or write failure
 * calls shutdown, and if the connection was still running it asks the service to recheck its
 * channels.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.Acknowledgement;
import emds.epi.decl.server.cellcom.CellCommandHandler;
import emds.epi.decl.server.cellcom.CellKPIProfiler;
import emds.epi.decl.server.cellcom.CellMessage;
import emds.epi.decl.server.cellcom.NodeConnection;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply only connectProcedure; run calls getOwnerCell() right after it, so the
 * connected node must be non-null by then, and the context listener must already be set.
 */
public abstract class CellConnectionBase extends Thread implements NodeConnection {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	protected CellCommunicationServiceImpl cellService;
	protected Socket servedSocket;
	private CellDispatcher dispatcher;
	protected DataOutputStream out;
	protected DataInputStream in;
	private CellContextListener contextListener;
	/**
	 * Written by shutdown from any thread and read by the receive loop; once false, the loop stops
	 * and later I/O failures are logged as post-shutdown instead of being published as errors.
	 */
	private volatile boolean running = true;
	private CellRouter cellRouter;

	private TcpCommCellNode connectedCellNode;

	/**
	 * Keeps only the first send failure; later failures do not overwrite it.
	 */
	private Exception exceptionOnSend;

	/**
	 * Passed to saveTo and readFrom so the body encoding matches the peer; it stays 0 until
	 * setRemoteCellProtocollVersion is called.
	 */
	private int remoteCellProtocollVersion;

	/**
	 * Default profiler for a connection built without a node; the constructor or setOwnerCell
	 * replaces it with the node's own profiler.
	 */
	private CellKPIProfiler messageUsageProfiler = new CellKPIProfiler();

	private ReentrantLock sendLock = new ReentrantLock();

	/**
	 * -1 means no packet seen yet, and keepConnectionAlive skips its staleness check until run or
	 * receive sets a real time.
	 */
	private volatile long lastSuccessfullPacket = -1;

	public CellConnectionBase(CellCommunicationServiceImpl cellService, TcpCommCellNode connectedCellNode,
			Socket servedSocket) throws IOException {
		super();
		this.connectedCellNode = connectedCellNode;
		this.cellService = cellService;
		this.servedSocket = servedSocket;
		this.dispatcher = cellService.getCellDispatcher();
		this.cellRouter = cellService.getCellrouter();
		this.in = new DataInputStream(servedSocket.getInputStream());
		this.out = new DataOutputStream(servedSocket.getOutputStream());
		// The node may be null here and supplied later through setOwnerCell.
		if (connectedCellNode != null) {
			messageUsageProfiler = connectedCellNode.getKpiProfiler();
		}
	}

	public void setRemoteCellProtocollVersion(int remoteCellProtocollVersion) {
		this.remoteCellProtocollVersion = remoteCellProtocollVersion;
	}

	public String getUniqueNameOfRemote() {
		return connectedCellNode.getUniqueName();
	}

	public String getOwningCell() {
		return connectedCellNode.getOwningCell();
	}

	public void setOwnerCell(TcpCommCellNode ownerCell) {
		this.connectedCellNode = ownerCell;
		// The given node must be non-null, since its profiler is fetched right away.
		messageUsageProfiler = connectedCellNode.getKpiProfiler();
	}

	public TcpCommCellNode getOwnerCell() {
		return connectedCellNode;
	}

	public void setContextListener(CellContextListener contextListener) {
		this.contextListener = contextListener;
	}

	@Override
	public void sendAsynchronous(CellMessage message) throws IOException {
		// Only missing source, target and identifier are filled in, so callers can preset them,
		// but the hop count is always reset to 0.
		long startTime = System.currentTimeMillis();
		// Send without waiting for a callback
		if (message.getSourceNode() == null) {
			message.setSourceNode(cellService.getUniqueLocalCellName());
		}
		if (message.getTargetNode() == null) {
			message.setTargetNode(connectedCellNode.getUniqueName());
		}
		message.setHopCount(0);

		if (message.getMessageIdentifier() == null) {
			message.setMessageIdentifier(dispatcher.aquireIdentifier());
		}

		try {
			sendPacket(true, message);
			// Profiler keys carry the outcome and command, e.g. command "X" is reported as
			// "sendAsynchronous.ok.X".
			messageUsageProfiler.reportUsage("sendAsynchronous.ok." + message.getCommand(), startTime);
		} catch (IOException io) {
			messageUsageProfiler.reportUsage("sendAsynchronous.err." + message.getCommand(), startTime);
			throw io;
		}

	}

	/**
	 * Overwrites source, target and identifier, and sends a response frame so the peer's
	 * dispatcher can match the identifier to its waiting callback.
	 */
	public void responde(String identifier, String target, CellMessage response) throws IOException {
		response.setSourceNode(cellService.getLocalName());
		response.setTargetNode(target);
		response.setMessageIdentifier(identifier);
		sendPacket(false, response);
	}

	@Override
	public CellMessage sendSynchronous(CellMessage message, long timeout) throws IOException {
		// Send with identifier
		// with wait for callback
		String identifier = dispatcher.aquireIdentifier();
		CellCallback callback = null;
		long startTime = System.currentTimeMillis();
		try {
			message.setSourceNode(cellService.getUniqueLocalCellName());
			if (message.getTargetNode() == null) {
				message.setTargetNode(connectedCellNode.getUniqueName());
			}

			message.setHopCount(0);
			message.setMessageIdentifier(identifier);

			// Registered before the frame is written so a fast reply cannot arrive before the
			// callback exists.
			callback = dispatcher.registerCallback(identifier);
			sendPacket(true, message);

			// Callback is in any case deleted thru finally block

			dispatcher.waitForCallback(identifier, callback, timeout, this);
			messageUsageProfiler.reportUsage("sendSynchronous.ok." + message.getCommand(), startTime);

			return callback.getMessage();
		} catch (Exception e) {
			messageUsageProfiler.reportUsage("sendSynchronous.err." + message.getCommand(), startTime);
			logger.log(Level.SEVERE, "Failed to send message", e);
			throw new IOException(e.getLocalizedMessage());
		} finally {
			// Runs on success and failure alike, so no dispatcher entry outlives the call.
			dispatcher.removeNotification(identifier);
		}
	}

	/**
	 * Waits at most the service's configured number of seconds; both a timeout and an interruption
	 * become IOException.
	 */
	private void aquireLockWithWaitTime() throws IOException {
		try {
			if (!sendLock.tryLock(cellService.getCellSendTimeoutInSecond(), TimeUnit.SECONDS)) {
				throw new IOException("Failed to aquire transport connection within required time");
			}
		} catch (InterruptedException e1) {
			throw new IOException("Waiting for lock has been interrupted");
		}
	}

	@Override
	public void sendPacket(boolean isRequest, CellMessage message) throws IOException {

		// Taken outside the try so the finally block unlocks only a lock this thread holds.
		aquireLockWithWaitTime();

		try {
			// Frame layout is type, source, target, hop count as int, identifier, command, then
			// body; receive reads the fields in exactly this order.
			out.writeUTF(isRequest ? CMD_SEND : CMD_RESP);
			out.writeUTF(message.getSourceNode());
			out.writeUTF(message.getTargetNode());
			out.writeInt(message.getHopCount());
			out.writeUTF(message.getMessageIdentifier());

			out.writeUTF(message.getCommand());
			message.saveTo(out, remoteCellProtocollVersion);
			out.flush();
		} catch (Exception e1) {
			if (exceptionOnSend == null) {
				exceptionOnSend = e1;
			}

			if (e1 instanceof RuntimeException) {
				LogHelper.logError("Failed to send cell message", e1);
			}

			// Captured before shutdown clears running, so only a failure on a live connection
			// triggers the channel recheck.
			boolean wasFailureDuringRunning = running;
			shutdown();
			if (wasFailureDuringRunning) {
				cellService.requestCheckOfCommunicationChannels();
			}
			if (e1 instanceof IOException) {
				throw (IOException) e1;
			}

			throw new IOException(e1.getMessage());
		} finally {
			sendLock.unlock();
		}
		// Logged only after a successful flush; failures leave through the catch block.
		logger.log(Level.FINE, "Sending message {0}, {1}, {2}, {3} --> {4}", new Object[] { isRequest ? "SEND" : "RESP",
				message.getMessageIdentifier(), message.getCommand(), message.getSourceNode(), message.getTargetNode() });
	}

	private CellMessage createMessage(String command) throws TechnicalException {
		return cellService.createMessageForCommand(command);
	}

	private boolean isMessageTarget(CellMessage message) {
		return CellHelper.isCellIdEqual(message.getTargetNode(), cellService.getUniqueLocalCellName());
	}

	/**
	 * In this methos the unmarshaling of the received message data must be
	 * executed. If this "reconstruction" of the messae fails, the received
	 * message is simply lost without any retry Every exception during execution
	 * must be resolved immediatelly or has to been send to the requesting cell.
	 * In this case an acknowledge with error description has to been send back
	 * to the requesting node
	 */
	private CellMessage receive() throws IOException {
		// Receives the data and brings it to processing
		// - unmarshal the data
		// - take care about routing
		// - process the data

		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		// Each frame runs in its own runtime context, committed on success, rolled back on failure
		// and always closed.
		CellMessage message;

		// Declared outside the try so the catch block can address an error acknowledgement back to
		// the sender.
		String correlation = null;
		String sourceNode = null;
		String targetNode = null;
		int hopCount = 0;

		String command = null;
		try {
			String commandType = in.readUTF();

			// Any other token means the stream is out of step with the frame layout, so the
			// connection is aborted.
			if (!"SEND".equals(commandType) && !"RESP".equals(commandType)) {
				throw new IOException("Invalid command sequence received. Aborting communication.");
			}

			sourceNode = in.readUTF();
			targetNode = in.readUTF();
			hopCount = in.readInt();

			correlation = in.readUTF();
			command = in.readUTF();
			logger.log(Level.FINE, "Received message {0}, {1}, {2}, {3} --> {4}",
					new Object[] { commandType, correlation, command, sourceNode, targetNode });

			// The concrete message type comes from the command name; header fields are set before
			// readFrom consumes the body.
			message = createMessage(command);
			message.setSourceNode(sourceNode);
			message.setTargetNode(targetNode);
			message.setHopCount(hopCount);
			message.setMessageIdentifier(correlation);

			message.readFrom(in, remoteCellProtocollVersion);
			// Set only after a whole frame, body included, has been read, so pings also refresh
			// it.
			lastSuccessfullPacket  = System.currentTimeMillis();
			// Three outcomes: a RESP for this cell wakes the waiting sender and yields null, a
			// SEND for this cell is returned for execution, and a frame for another cell goes to
			// the router and yields null.
			if (isMessageTarget(message)) {
				if ("RESP".equals(commandType)) {
					dispatcher.signalReceivedData(correlation, message);
					message = null;
				}
			} else {
				// Handle routing
				// hand over to the service for further processing
				try {
					cellRouter.handleMessage("SEND".equals(commandType), message);
				} catch (EpiBaseException eb) {
					// A routing failure is reported back to the sender as an acknowledgement
					// instead of ending the connection.
					if (correlation != null) {
						Acknowledgement ack = new Acknowledgement(eb);
						ack.setSourceNode(targetNode);
						ack.setTargetNode(sourceNode);
						responde(correlation, sourceNode, ack);
					}
				}
				// If the messse was routed to another node
				// the meage will not be execute localy
				// in case of hop to a single meaege cell, the message
				// was handed over to the connected instance of the message cell
				message = null;
			}
			handle.commit();
			return message;
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Receive of process cell message failed", e);
			handle.rollback();

			EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
			EventClient eventClient = eventService.getEventClient();

			SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.CELL_COMMUNICATION,
					EventActionCell.CELL_PROCESSING, "Failed to receive cell message " + createExceptionText(e),
					null, EventHelper.createFromThrowable("receive message", e));

			eventClient.publishEventEnforced(tokenEvent);

			// Null only when the failure came before the identifier was read; then the sender
			// cannot be addressed.
			if (correlation != null) {
				// Data is not unmarshalled successfully, has to send back over
				// the network
				try {
					Acknowledgement ack = new Acknowledgement(e);
					ack.setSourceNode(targetNode);
					ack.setTargetNode(sourceNode);
					responde(correlation, sourceNode, ack);
				} catch (IOException e11) {
					logger.log(Level.SEVERE, "Unmarshalling of data failed. Tried to send back response failed: ", e11);
				}
			}

			if (e instanceof IOException) {
				throw (IOException) e;
			}
			// Wrap all exception to an IOException to let stop the executing thread
			throw new IOException(e.getMessage());
		} finally {
			handle.close();
		}

	}

	public boolean isCellConnectionAlive() {
		return running;
	}

	/**
	 * running is cleared before closing, so a read that fails because the socket closed is treated
	 * as post-shutdown by run.
	 */
	public void shutdown() {
		running = false;
		ResourceHelper.close(in);
		ResourceHelper.close(out);
		ResourceHelper.close(servedSocket);
		if (contextListener != null) {
			contextListener.onStopProcessing(this);
		}
	}

	protected abstract void connectProcedure() throws IOException;

	/**
	 * Commands without a registered handler are dropped silently. A handler's reply is sent after
	 * commit to the message's source under its identifier; a failure sends an Acknowledgement
	 * wrapping the exception, and a failure of that send propagates to the caller.
	 */
	void executeMessage(CellMessage message) throws IOException {
		CellCommandHandler handler = dispatcher.getHandler(message.getCommand());

		if (handler != null) {
			RuntimeContextHandle handle = RuntimeContext.createContext(false);

			long startTime = System.currentTimeMillis();
			try {
				CellMessage response = handler.executeCommand(message);
				handle.commit();

				if (response != null) {
					responde(message.getMessageIdentifier(), message.getSourceNode(), response);
				}
				messageUsageProfiler.reportUsage("executeMessage.ok." + message.getCommand(), startTime);
			} catch (Throwable e) {
				messageUsageProfiler.reportUsage("executeMessage.err." + message.getCommand(), startTime);
				logger.log(Level.SEVERE, "Failed to process cell message", e);
				handle.rollback();

				EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
				EventClient eventClient = eventService.getEventClient();

				SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.CELL_COMMUNICATION,
						EventActionCell.CELL_PROCESSING,
						"Failed to process cell message " + createExceptionText(e), null,
						EventHelper.createFromThrowable("process cell message", e));

				eventClient.publishEventEnforced(tokenEvent);

				responde(message.getMessageIdentifier(), message.getSourceNode(), new Acknowledgement(e));
			} finally {
				handle.close();
			}
		}
	}

	/**
	 * Falls back to the class name when the message is null, so the result is never null.
	 */
	String createExceptionText(Throwable t) {
		String message = t.getMessage();
		if (message == null) {
			return t.getClass().getName();
		}
		return message;
	}

	/**
	 * Example: with keepAliveTime 10000 the connection fails once no packet has arrived for more
	 * than 30000 ms (the same units as currentTimeMillis); otherwise a ping is sent, which also
	 * throws if the write fails.
	 */
	public void keepConnectionAlive(long keepAliveTime) throws IOException {
		if (lastSuccessfullPacket > 0) {
			long lastPingPacketDelta = System.currentTimeMillis() - lastSuccessfullPacket;
			if (lastPingPacketDelta > keepAliveTime * 3) {
				throw new IOException("Cell connection seems to be blocked. Didn't receive any ping packet with 3 keepAlive-Periods");
			}
		}
		sendAsynchronous(new CellPingMessage());
	}

	@Override
	public void run() {

		setName(getClass().getCanonicalName());

		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();

		// Records the phase, connect or processing, that an error event should report.
		EventActionCell currentAction = EventActionCell.CELL_CONNECT_REQUEST;

		try {

			long startConnect = System.currentTimeMillis();

			connectProcedure();

			getOwnerCell().getKpiProfiler().reportUsage("connect.procedure", startConnect);

			SystemEvent tokenEvent = new SystemEvent(EventType.INFO, EventSource.CELL_COMMUNICATION,
					EventActionCell.CELL_CONNECT_OK,
					"Successfully connected [" + cellService.getUniqueLocalCellName() + "] with cell node ["
							+ connectedCellNode.getUniqueName() + "]",
					null, null);

			eventClient.publishEventEnforced(tokenEvent);

			// Starts the keep-alive clock at connect time, so the first check does not measure
			// from an old value.
			lastSuccessfullPacket = System.currentTimeMillis();

			contextListener.onStartProcessing(this);

			cellService.signalOnCellNodeConnected(connectedCellNode);

			cellService.requestCheckOfCommunicationChannels();

			currentAction = EventActionCell.CELL_PROCESSING;

			// Ends when shutdown clears running or when receive throws.
			while (running) {
				CellMessage message = null;

				message = receive();

				if (message != null) {
					cellService.executeCellMessage(this, message);
				}
			}

		} catch (IOException e) {
			// running still true means an unexpected failure, published as an ERROR event; false
			// means the failure came from a deliberate shutdown.
			if (running) {
				// Still running instance
				logger.log(Level.SEVERE, "Failure during cell communication", e);

				String message = createExceptionText(e);
				if (message == null) {
					message = LocalizedStringRepository.get("exception.error_in_cell_communication._doing_cell_reset.");
				}

				SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.CELL_COMMUNICATION,
						currentAction, message, null, EventHelper.createFromThrowable("cell communication", e));

				eventClient.publishEventEnforced(tokenEvent);
			} else {
				// Seems to be shut down
				logger.log(Level.SEVERE, "Failure after cell connection shutdown", e);
			}
			// Same rule as in sendPacket: recheck channels only if this failure ended a live
			// connection.
			boolean wasFailureDuringRunning = running;
			shutdown();
			if (wasFailureDuringRunning) {
				cellService.requestCheckOfCommunicationChannels();
			}
		}
	}
}
