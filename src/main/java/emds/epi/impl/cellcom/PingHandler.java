/*
 * Answers a ping with a new ping message when the sender asked for a response, otherwise returns
 * null.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.server.cellcom.CellCommandHandler;
import emds.epi.decl.server.cellcom.CellMessage;

public class PingHandler implements CellCommandHandler{

	@Override
	public CellMessage executeCommand(CellMessage message) {
		CellPingMessage msg=(CellPingMessage) message;
		if (msg.isWantResponse()){
			return new CellPingMessage();
		}
		return null;
	}

}
