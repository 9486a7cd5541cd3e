/*
 * Starts a cell as CellTester.main does, then registers a handler for the TEST.FAIL command that
 * always throws, so a test can see how a handler's failure travels back to the sender.
 * FailingMessage carries one int on the wire, and that int sets how many dots are added to the
 * error text, which lets a test choose the error's length.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellMessageBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cell started like CellTester, with a handler that throws for FailingMessage, its error text longer by the message's detail length.
 */
public class FailingCell {

	public static class FailingMessage extends CellMessageBase {

		public static final String COMMAND = "TEST.FAIL";

		/**
		 * String.repeat throws IllegalArgumentException for a negative value, so a negative length
		 * fails before the intended error is built.
		 */
		public int detailLength;

		public FailingMessage() {
			super(COMMAND);
		}

		/**
		 * saveTo and readFrom must write and read the same fields in the same order; the protocol
		 * version is not used.
		 */
		@Override
		public void saveTo(DataOutputStream out, int remoteProtocollVersion) throws IOException {
			out.writeInt(detailLength);
		}

		@Override
		public void readFrom(DataInputStream in, int remoteProtocollVersion) throws IOException {
			detailLength = in.readInt();
		}
	}

	public static void main(String[] args) throws Exception {
		CellTester.main(args);
		// The handler is registered after CellTester.main has returned and the service is in the
		// registry.
		ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationServiceImpl.class)
				.registerHandler(FailingMessage.COMMAND, message -> {
					throw new IllegalStateException("refused by the handler on purpose" + ".".repeat(((FailingMessage) message).detailLength));
				});
	}
}
