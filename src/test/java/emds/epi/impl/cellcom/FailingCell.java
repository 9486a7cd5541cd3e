package emds.epi.impl.cellcom;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellMessageBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A cell started like CellTester, with a handler that throws for FailingMessage.
 */
public class FailingCell {

	public static class FailingMessage extends CellMessageBase {

		public static final String COMMAND = "TEST.FAIL";

		public FailingMessage() {
			super(COMMAND);
		}

		@Override
		public void saveTo(DataOutputStream out, int remoteProtocollVersion) {
		}

		@Override
		public void readFrom(DataInputStream in, int remoteProtocollVersion) {
		}
	}

	public static void main(String[] args) throws Exception {
		CellTester.main(args);
		ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationServiceImpl.class)
				.registerHandler(FailingMessage.COMMAND, message -> {
					throw new IllegalStateException("refused by the handler on purpose");
				});
	}
}
