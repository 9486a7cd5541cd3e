package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

/**
 * A connection to a cell node that messages are sent through.
 */
public interface NodeConnection {

	String CMD_SEND = "SEND";

	String CMD_RESP = "RESP";

	/**
	 * Returns without waiting for an answer, unlike sendSynchronous.
	 */
	void sendAsynchronous(CellMessage message) throws EpiBaseException, IOException;

	/**
	 * Sends the message and waits for its answer
	 */
	CellMessage sendSynchronous(CellMessage message, long timeout) throws IOException;

	void sendPacket(boolean isRequest, CellMessage message) throws IOException;
}
