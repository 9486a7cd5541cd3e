/*
 * Presents a remote cell peer as a NodeConnection with no link of its own. Each send is passed on
 * to the cell connection of the peer's hop node, which is looked up again on every call. Both
 * synchronous and asynchronous sends first set the message's target node to the remote cell name.
 * A TechnicalException from the hop connection in sendSynchronous or sendPacket is rethrown as an
 * IOException.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cellcom.CellMessage;
import emds.epi.decl.server.cellcom.NodeConnection;

import java.io.IOException;

/**
 * Connection to a remote cell. Messages are passed on to the connection of
 * the remote peer's hop node.
 *
 */
public class CellRemoteConnection implements NodeConnection {

	private CellRemotePeer remoteCell; //the remote peer; messages go through its hop node

	public CellRemoteConnection(final CellRemotePeer remoteCell) {
		this.remoteCell = remoteCell;
	}

	public String getRemoteNodeName() {
		return remoteCell.getCellName();
	}
	
	@Override
	public void sendAsynchronous(final CellMessage message)
			throws EpiBaseException, IOException {
		// The target is set on the caller's message object itself before it is passed on.
		message.setTargetNode(getRemoteNodeName());
		remoteCell.getHopNode().getCellConnection().sendAsynchronous(message);
	}

	@Override
	public CellMessage sendSynchronous(final CellMessage message, final long timout)
			throws IOException {
		message.setTargetNode(getRemoteNodeName());
		try {
			return remoteCell.getHopNode().getCellConnection().sendSynchronous(message, timout);
		} catch(TechnicalException e){
			// Only the message text is kept, and the cause of e is not attached.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void sendPacket(final boolean isRequest, final CellMessage message)
			throws IOException {
		try {
			// Unlike the other two sends, this leaves the target node as the caller set it.
			remoteCell.getHopNode().getCellConnection().sendPacket(isRequest, message);
		} catch(TechnicalException e){
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Returns the same value as getRemoteNodeName and getOwningCell, which is the peer's cell
	 * name.
	 */
	public String getUniqueNameOfRemote() {
		return remoteCell.getCellName();
	}

	public String getOwningCell() {
		return remoteCell.getCellName();
	}

}
