/*
 * Runs routing between three cells end to end: cell A, started in this JVM through
 * CellTestHelper.startA, adds a router entry to C via hop B, keeps it across a restart, rolls
 * changes back and removes it, and checks the errors for an unknown target and for a looping
 * route. The tests share static state and run in name order, so their letter prefixes matter. The
 * route ROUTER1 added in a_ is expected again in c_ and removed in d_. B and C run as child
 * processes, and A reaches them over the single free port written into all three configurations.
 */
package emds.epi.impl.cellcom;

import static emds.epi.impl.cellcom.CellTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cell A runs in this JVM without a route to C; B and C run as child processes, both linked to B. B routes L via A.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CellRoutingTest {

	/**
	 * Kept so that c_ can restart A from the same configuration file.
	 */
	private static File configA;
	private static Process cellB;
	private static Process cellC;
	private static CellCommunicationServiceImpl cells;

	@BeforeClass
	public static void startCells() throws Exception {
		// The temporary folder receives the rewritten configurations, the cells' databases and the
		// child processes' logs.
		File folder = Files.createTempDirectory("cells").toFile();
		int port = CellTestHelper.freePort();
		// The replacements come in pairs of search text and new text. B's plain router element
		// becomes one that routes L back to A, which gives the loop e_ relies on.
		cellB = CellTestHelper.startCell(CellTestHelper.config("cell-b", port, folder, "<router hopcount=\"5\"/>",
				"<router hopcount=\"5\"><remote_peer name=\"L\" reachableby=\"A\"/></router>"), CellTester.class.getName());
		cellC = CellTestHelper.startCell(CellTestHelper.config("cell-c", port, folder), CellTester.class.getName());
		// The remote_peer entry for C is replaced by nothing, so a_ has to add the route at
		// runtime.
		configA = CellTestHelper.config("cell-a", port, folder, "<remote_peer name=\"C\" reachableby=\"B\"/>", "");
		cells = CellTestHelper.startA(configA);
	}

	@AfterClass
	public static void stopCells() {
		// Only the child processes are stopped; A runs on in this JVM until the JVM exits.
		cellB.destroyForcibly();
		cellC.destroyForcibly();
	}

	/**
	 * Asking for a response makes sendSynchronous return the answer or throw. A named target, such
	 * as Z in b_, asks the receiving side to route the message to that cell.
	 */
	private static CellPingMessage ping(String target) throws Exception {
		CellPingMessage ping = new CellPingMessage();
		ping.setWantResponse(true);
		ping.setTargetNode(target);
		return ping;
	}

	@Test
	public void a_addedRouteReachesTheRemoteCellThroughTheHop() throws Exception {
		// Before any route exists, looking up C throws a TechnicalException, so the empty catch is
		// the passing path.
		try {
			cells.getCellNodeForCell("C");
			fail("C is reachable without a route");
		} catch (TechnicalException e) {
		}
		CellRouterData route = new CellRouterData();
		route.setTargetCell("C");
		route.setHopName("B");
		cells.addRouterEntry(route);
		// addRouterEntry fills in the id on the object it is given; the first route gets ROUTER1.
		assertEquals("ROUTER1", route.getRouterId());

		CellNode c = cells.getCellNodeForCell("C");
		// Pings are retried until B has linked C, and an IOException counts as not linked yet.
		waitFor("C linked to B", 40000, () -> {
			try {
				return c.getCellConnection().sendSynchronous(ping(null), 10000) instanceof CellPingMessage;
			} catch (IOException e) {
				return false;
			}
		});
		// Asks for the channel check so that C's state is updated; state 1 is the one
		// CellHelper.encodeCellState turns into "Connected".
		cells.requestCheckOfCommunicationChannels();
		waitFor("C's state", 10000, () -> c.getConnectionState() == 1);
		assertEquals("ROUTER1", cells.getRouterEntries().get(0).getRouterId());
		CellRouterData active = cells.getActiveRouterEntries().get(0);
		assertEquals("C", active.getTargetCell());
		assertEquals("B", active.getHopName());
		assertEquals("Connected", active.getConnectionState());

		// A second route to the same target must be refused with an EpiBaseException, leaving
		// exactly one stored entry.
		CellRouterData again = new CellRouterData();
		again.setTargetCell("C");
		again.setHopName("B");
		try {
			cells.addRouterEntry(again);
			fail("a second route to C is stored");
		} catch (EpiBaseException e) {
			assertEquals(1, cells.getRouterEntries().size());
		}
	}

	@Test
	public void b_messageToAnUnknownCellFailsWithTheRoutersError() throws Exception {
		try {
			// B's answer to a message for Z comes back as an IOException whose text carries the
			// router's error.
			cells.getCellNodeForCell("B").getCellConnection().sendSynchronous(ping("Z"), 10000);
			fail("a message to Z is answered");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Z not configured"));
		}
		// The connection to B is still usable after the routing error.
		assertTrue(cells.getCellNodeForCell("B").getCellConnection().sendSynchronous(ping(null), 10000) instanceof CellPingMessage);
	}

	@Test
	public void c_addedRouteIsThereAfterARestart() throws Exception {
		// A's configuration has no route to C, so reaching C after the restart shows the route was
		// loaded from A's database.
		cells.shutdown(null);
		cells = CellTestHelper.startA(configA);
		assertTrue(cells.getCellNodeForCell("C").getCellConnection().sendSynchronous(ping(null), 10000) instanceof CellPingMessage);
	}

	@Test
	public void d_removedRouteIsGone() throws Exception {
		CellRouterData replacement = new CellRouterData();
		replacement.setTargetCell("C");
		replacement.setHopName("B");
		// The context is closed without a commit, so addRouterEntry, called on the router
		// directly, is rolled back and C's hop stays B.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		cells.getCellrouter().addRouterEntry(replacement);
		handle.close();
		assertEquals("a rolled back replacement leaves the route before", "B", cells.getCellrouter().getHopNode("C").getOwningCell());

		// The same rollback is applied to a removal, which must leave C among the peers.
		handle = RuntimeContext.createContext(true);
		cells.getCellrouter().removeRouterEntry("C");
		handle.close();
		assertTrue("a rolled back removal puts the route back", cells.getCellrouter().getPeers().contains("C"));

		// Removal through the service works by router id and clears the stored entry, the peer and
		// the lookup.
		cells.removeRouterEntry("ROUTER1");
		assertEquals(List.of(), cells.getRouterEntries());
		assertFalse(cells.getCellrouter().getPeers().contains("C"));
		try {
			cells.getCellNodeForCell("C");
			fail("C is reachable after its route is removed");
		} catch (TechnicalException e) {
		}
	}

	@Test
	public void e_messageInARouteLoopIsDiscardedAtTheMaximumHopCount() throws Exception {
		// A sends L to B, while B sends L back to A, so the message goes back and forth until its
		// hop count exceeds the limit of 5 set in B's configuration.
		CellRouterData route = new CellRouterData();
		route.setTargetCell("L");
		route.setHopName("B");
		cells.addRouterEntry(route);
		try {
			// The timeout is longer than the other pings' timeouts so that the bouncing can run
			// until the limit is reached.
			cells.getCellNodeForCell("L").getCellConnection().sendSynchronous(ping(null), 20000);
			fail("a message to L is answered");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has reached its maximum hopcount"));
		}
	}
}
