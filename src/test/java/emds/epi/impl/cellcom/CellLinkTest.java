/*
 * Runs cell A in this JVM and cell B as a child process that uses FailingCell. The tests run in
 * name order and cover linking over SSL, the refusal and retry of a wrong password, messages that
 * are answered or fail, a dropped link that is linked again, held delivery, and shutdown. An extra
 * handler on the "emds.event" logger and a cell state listener both write to shared lists. The
 * tests poll those lists with waitFor, and they read B's side of the link from its log file. Later
 * tests depend on the links and processes left by earlier ones.
 */
package emds.epi.impl.cellcom;

import static emds.epi.impl.cellcom.CellTestHelper.readLog;
import static emds.epi.impl.cellcom.CellTestHelper.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.Cell;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.CellStateChange;
import emds.epi.decl.server.cellcom.CellStateListener;
import emds.epi.decl.server.cellcom.NodeConnection;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cell A runs in this JVM as CellTester starts it, cell B as a child process; A links out to B.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CellLinkTest {

	private static final Logger eventLog = Logger.getLogger("emds.event");
	/**
	 * Copy-on-write lists, because cell threads append while the test thread polls.
	 */
	private static final List<String> events = new CopyOnWriteArrayList<>();
	private static final List<String> stateChanges = new CopyOnWriteArrayList<>();
	private static File folder;
	private static int port;
	private static File configB;
	/**
	 * Replaced by a new process in d_droppedLinkIsSeenAndLinkedAgain, so stopCells destroys
	 * whichever B is current.
	 */
	private static Process cellB;
	private static Process cellC;
	private static CellCommunicationServiceImpl cells;

	@BeforeClass
	public static void startCells() throws Exception {
		eventLog.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Keeps only the first parameter of each record as a string; the event texts the
				// tests wait for are matched against these entries.
				events.add(String.valueOf(record.getParameters()[0]));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		folder = Files.createTempDirectory("cells").toFile();
		port = CellTestHelper.freePort();
		CellTester.main(new String[] { CellTestHelper.config("cell-a", port, folder).getPath() });
		cells = ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationServiceImpl.class);
		cells.addCellStateListener(new CellStateListener() {
			@Override
			public void onCellStateEvent(Cell cell, CellStateChange change) {
				// Entries read "cell:before>after", for example "B:1>-1" once the link to B drops.
				stateChanges.add(cell.getCellName() + ":" + change.getStateBefore() + ">" + change.getStateAfter());
			}

			@Override
			public void onCellNodeConnected(CellNode node) {
				stateChanges.add("connected:" + node.getUniqueName());
			}
		});
		// B's configuration gets a cellMessage entry for FailingCell$FailingMessage next to its
		// router entry, so B can take the failing message sent in test c.
		configB = CellTestHelper.config("cell-b", port, folder, "<router hopcount=\"5\"/>",
				"<router hopcount=\"5\"/><cellMessage class=\"emds.epi.impl.cellcom.FailingCell$FailingMessage\"/>");
		cellB = CellTestHelper.startCell(configB, FailingCell.class.getName());
		waitFor("link to B", 40000, () -> CellTestHelper.isLinked(cells, "B"));
	}

	@AfterClass
	public static void stopCells() {
		for (Process cell : new Process[] { cellB, cellC }) {
			if (cell != null) {
				cell.destroyForcibly();
			}
		}
	}

	@Test
	public void a_cellsLinkOverSsl() throws Exception {
		// Both B and C are known as cell nodes of A, though only B is running at this point.
		assertTrue(cells.getCellNodes().containsAll(List.of("B", "C")));
		waitFor("A's event", 10000, () -> events.contains("INFO CELL_COMMUNICATION CELL_CONNECT_OK: Successfully connected [A,nodeA] with cell node [B,nodeB]"));
		waitFor("B's event", 10000, () -> readLog(configB).contains("Successfully connected [B,nodeB] with cell node [A,nodeA]"));
		// The listener has to report both the connected node and B's state change that ends in 1.
		waitFor("A's listener", 10000, () -> stateChanges.containsAll(List.of("connected:B,nodeB", "B:65535>1")));
	}

	@Test
	public void b_wrongPasswordIsRefusedAndRetried() throws Exception {
		// Cell C is started with a wrong password, so B has to refuse it.
		cellC = CellTestHelper.startCell(CellTestHelper.config("cell-c", port, folder, "secretCB", "wrong"), CellTester.class.getName());
		// Splitting on the refusal text gives more than two pieces only once the text occurs at
		// least twice: two refusals give three pieces. This shows that C tried again after its
		// first refusal.
		waitFor("two refusals", 40000, () -> readLog(configB).split("CELL_CONNECT_REQUEST: Remote peer not allowed. Credentials are invalid").length > 2);
		// Stopping C ends its retries before the next tests run.
		cellC.destroyForcibly();
	}

	@Test
	public void c_messagesAreAnsweredDeliveredOrRefused() throws Exception {
		NodeConnection connection = cells.getCellNodeForCell("B").getCellConnection();
		CellPingMessage ping = new CellPingMessage();
		ping.setWantResponse(true);
		assertTrue(connection.sendSynchronous(ping, 10000) instanceof CellPingMessage);

		// The callback is registered under the message identifier before the message is sent, so
		// the answer can be matched to it when it arrives.
		CellCallback callback = cells.getCellDispatcher().registerCallback("ASYNC.1");
		CellPingMessage asynchronous = new CellPingMessage();
		asynchronous.setWantResponse(true);
		asynchronous.setMessageIdentifier("ASYNC.1");
		connection.sendAsynchronous(asynchronous);
		waitFor("the answer to the asynchronous ping", 10000, callback::isNotified);

		try {
			// B's handler fails this message, and the test expects the failure text to come back
			// to the sender as an IOException.
			connection.sendSynchronous(new FailingCell.FailingMessage(), 10000);
			fail("the handler's error is not handed back");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("refused by the handler on purpose"));
		}
		FailingCell.FailingMessage longError = new FailingCell.FailingMessage();
		// 70000 characters of detail; the fail text says this is too long for one string to carry.
		longError.detailLength = 70000;
		try {
			connection.sendSynchronous(longError, 10000);
			fail("an error text too long for one string is not handed back");
		} catch (IOException e) {
			// Only the start is checked: the handler's sentence followed by "...", so a shortened
			// text passes. The assertion message shows the first 40 characters.
			assertTrue(e.getMessage().substring(0, 40), e.getMessage().startsWith("refused by the handler on purpose..."));
		}
	}

	@Test
	public void d_droppedLinkIsSeenAndLinkedAgain() throws Exception {
		cellB.destroy();
		// Waits for the process to end before polling, so the dropped state can be seen.
		cellB.waitFor();
		waitFor("dropped link", 10000, () -> cells.getCellNodeForCell("B").getConnectionState() == -1);
		waitFor("A's listener", 10000, () -> stateChanges.contains("B:1>-1"));
		// The same configuration brings B back, and A is expected to link again on its own.
		cellB = CellTestHelper.startCell(configB, FailingCell.class.getName());
		waitFor("link to B", 40000, () -> CellTestHelper.isLinked(cells, "B"));
		waitFor("A's listener", 10000, () -> stateChanges.contains("B:-1>1"));
	}

	@Test
	public void e_deliveryIsSuspendedUntilResumed() throws Exception {
		// a ping to A itself, through B: its delivery in A is held back while suspended
		CellCallback callback = cells.getCellDispatcher().registerCallback("LOOP.1");
		CellPingMessage ping = new CellPingMessage();
		ping.setWantResponse(true);
		ping.setTargetNode("A");
		ping.setMessageIdentifier("LOOP.1");
		// The token returned here has to be handed to resumeDelivery to lift the hold.
		String token = cells.suspendDelivery();
		waitFor("suspended workers", 5000, cells::isDeliverySuspended);
		cells.getCellNodeForCell("B").getCellConnection().sendAsynchronous(ping);
		// Two seconds without a notification is taken as proof that the message is being held.
		Thread.sleep(2000);
		assertFalse(callback.isNotified());
		cells.resumeDelivery(token);
		waitFor("the held message", 10000, callback::isNotified);

		// The server action runs inside a runtime context. Closing that context is what resumes
		// delivery, as the last wait shows.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		new CellSuspendListener().notifyServerAction("deploy", null, null);
		assertTrue(cells.isDeliverySuspended());
		handle.close();
		waitFor("resumed workers", 5000, () -> !cells.isDeliverySuspended());
	}

	@Test
	public void f_shutdownStopsWorkersCheckAndLinks() throws Exception {
		cells.shutdown(null);
		waitFor("stopped threads", 10000, CellTestHelper::noCellThreads);
		// After shutdown, B's node must report no current connections.
		assertTrue(cells.getCellNodeForCell("B").getCurrentConnections() == 0);
	}
}
