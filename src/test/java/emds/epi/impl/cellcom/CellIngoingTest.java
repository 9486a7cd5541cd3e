/*
 * Starts cell B inside this JVM on a free port, with its configuration and files in a new
 * temporary folder, and runs two tests in name order that share its static state. The first test
 * checks that B refuses an outgoing node but accepts an ingoing node D. It then starts D as a
 * child process built from cell A's sample configuration and expects D to link in and answer a
 * ping. The second test relies on that running service: it shuts it down and waits for the port to
 * close and the cell threads to end.
 */
package emds.epi.impl.cellcom;

import static emds.epi.impl.cellcom.CellTestHelper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cell B runs in this JVM; a cell D, made from the sample of A, links to it as a child process.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CellIngoingTest {

	private static File folder;
	private static int port;
	/**
	 * Set only by the first test, so it is still null if that test fails before starting D; stopD
	 * checks for this.
	 */
	private static Process cellD;
	private static CellCommunicationServiceImpl cells;

	@BeforeClass
	public static void startB() throws Exception {
		folder = Files.createTempDirectory("cells").toFile();
		port = CellTestHelper.freePort();
		// CellTester.main brings cell B up in this JVM, and the running service is then fetched
		// from the registry.
		CellTester.main(new String[] { CellTestHelper.config("cell-b", port, folder).getPath() });
		cells = ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationServiceImpl.class);
	}

	@AfterClass
	public static void stopD() {
		if (cellD != null) {
			cellD.destroyForcibly();
		}
	}

	/**
	 * No port is set, so the flag alone decides the direction of the node's link.
	 */
	private static TcpCellData cell(boolean ingoing) {
		TcpCellData data = new TcpCellData();
		data.setCellName("D");
		data.setNodeName("nodeD");
		data.setTcpEndpoint("127.0.0.1");
		data.setPassword("secretDB");
		data.setIngoing(ingoing);
		return data;
	}

	@Test
	public void a_addedIngoingNodeIsAccepted() throws Exception {
		try {
			// The fail text gives the expected reason for the refusal: B runs no outgoing links.
			cells.addTcpCellNode(cell(false));
			fail("an outgoing node is added to a cell that runs no outgoing links");
		} catch (EpiBaseException e) {
		}
		cells.addTcpCellNode(cell(true));
		// The text pairs turn A's sample into D: the node names, the cell value, the password and
		// the database name.
		cellD = CellTestHelper.startCell(CellTestHelper.config("cell-a", port, folder, "\"nodeA\"", "\"nodeD\"", "value=\"A\"", "value=\"D\"",
				"secretAB", "secretDB", "cell-a;", "cell-d;"), CellTester.class.getName());
		// Allows 40 seconds because the child JVM has to start before it can link.
		waitFor("link of D", 40000, () -> CellTestHelper.isLinked(cells, "D"));
		CellPingMessage ping = new CellPingMessage();
		ping.setWantResponse(true);
		assertTrue(cells.getCellNodeForCell("D").getCellConnection().sendSynchronous(ping, 10000) instanceof CellPingMessage);
	}

	@Test
	public void b_shutdownStopsTheListener() throws Exception {
		cells.shutdown(null);
		// The port counts as closed once a connection attempt throws an IOException. An accepted
		// connection returns false and keeps the wait going.
		waitFor("closed port", 10000, () -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return false;
			} catch (IOException e) {
				return true;
			}
		});
		waitFor("stopped threads", 10000, CellTestHelper::noCellThreads);
	}
}
