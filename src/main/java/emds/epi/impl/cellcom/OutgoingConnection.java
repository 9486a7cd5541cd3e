package emds.epi.impl.cellcom;

import emds.epi.impl.security.TwoWayPassword;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * this class is handling outgoing connections. It will connect out to a target cell node and
 * send its local node name and its password.
 */
public class OutgoingConnection extends CellConnectionBase {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * @param cellService
	 * @param cell
	 * @param servedSocket
	 * @param password
	 * @throws java.io.IOException
	 */
	public OutgoingConnection(CellCommunicationServiceImpl cellService, TcpCommCellNode cell,
			Socket servedSocket, TwoWayPassword password) throws IOException {
		super(cellService, cell, servedSocket);
		cell.getContextListener().onStartupConnection(this);
		setContextListener(cell.getContextListener());
	}

	/* (non-Javadoc)
	 * @see CellConnectionBase#connectProcedure()
	 */
	@Override
	protected void connectProcedure() throws IOException {
		logger.info("--> Starting master: " + getUniqueNameOfRemote());
		logger.info("Sending connect request to cell");
		out.writeUTF("CONNECT.REQUEST");
		String command = in.readUTF();
		logger.log(Level.INFO, "Received response {0}", new Object[]{command});
		if (!"CONNECT.RESPONSE".equals(command)) {
			logger.log(Level.SEVERE, "Received invalid connect request");
			throw new IOException("Invalid connect request received");
		}
		out.writeInt(0);
		setRemoteCellProtocollVersion(in.readInt());

		logger.log(Level.INFO, "sending node name {0}", new Object[]{cellService.getLocalName()});
		out.writeUTF(cellService.getUniqueLocalCellName());
		logger.log(Level.INFO, "sending authentication", new Object[]{cellService.getLocalName()});
		out.writeUTF(getOwnerCell().getPassword().getPassword());
	}
}
