/*
 * A cell ping message identified by COMMAND. Its only payload is the wantResponse flag, which
 * saveTo writes and readFrom reads back as one boolean, whatever the remote protocol version.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.server.cellcom.CellMessageBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CellPingMessage extends CellMessageBase {

	public final static String COMMAND = "COMMAND.PING";

	/**
	 * Defaults to false, so a ping sent without calling setWantResponse(true) carries false.
	 */
	private boolean wantResponse = false;

	public CellPingMessage() {
		super(COMMAND);
	}

	@Override
	public void saveTo(DataOutputStream out, int remoteProtocollVersion)
			throws IOException {
		out.writeBoolean(wantResponse);

	}

	@Override
	public void readFrom(DataInputStream in, int remoteProtocollVersion)
			throws IOException {
		wantResponse = in.readBoolean();
	}

	public boolean isWantResponse() {
		return wantResponse;
	}

	public void setWantResponse(boolean wantResponse) {
		this.wantResponse = wantResponse;
	}

}
