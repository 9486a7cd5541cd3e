/*
 * Starts cell B as a child process and cell A in this JVM through CellTestHelper.startA, then runs
 * the tests in name order. They share the service reference and the node that the first test adds
 * under identifier V1. The tests add cell node D at run time, which links to B's port, and check
 * how it is stored, reloaded after a restart and removed. They then test the monitor service: it
 * needs the Cell.Admin permission and checks the cluster node named in each call. Through it they
 * add, update and remove cells and router entries and read the overview and statistics. The last
 * test starts cell C with dummy persistence and expects it to link to B.
 */
package emds.epi.impl.cellcom;

import static emds.epi.impl.cellcom.CellTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.CellCommunicationServiceMonitor;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeEntry;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeStatisticData;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.security.TwoWayPassword;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cell A runs in this JVM, cell B as a child process. A cell node D that A adds at run time links
 * to B's port too: B knows the link as A's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CellMonitorTest {

	private static File folder;
	private static File configA;
	private static int port;
	private static Process cellB;
	private static CellCommunicationServiceImpl cells;

	@BeforeClass
	public static void startCells() throws Exception {
		folder = Files.createTempDirectory("cells").toFile();
		port = CellTestHelper.freePort();
		cellB = CellTestHelper.startCell(CellTestHelper.config("cell-b", port, folder), CellTester.class.getName());
		// Kept so that the second test can restart A from the same configuration.
		configA = CellTestHelper.config("cell-a", port, folder);
		cells = CellTestHelper.startA(configA);
	}

	@AfterClass
	public static void stopCells() {
		cellB.destroyForcibly();
	}

	/**
	 * Sets the port to B's port, so an outgoing D links to the same place B listens.
	 */
	private static TcpCellData cell(String name, String password, boolean ingoing) {
		TcpCellData data = new TcpCellData();
		data.setCellName(name);
		data.setNodeName("node" + name);
		data.setTcpEndpoint("127.0.0.1");
		data.setPort(port);
		data.setPassword(password);
		data.setIngoing(ingoing);
		return data;
	}

	private static void assertRefused(TcpCellData data) {
		try {
			cells.addTcpCellNode(data);
			fail("cell " + data.getCellName() + " is added");
		} catch (EpiBaseException e) {
		}
	}

	/**
	 * Each entry is "name:environment flag", sorted. For example, B from the configuration shows
	 * as "B:true" and a node added at run time as "D:false".
	 */
	private static List<String> names(List<TcpCellData> data) {
		return data.stream().map(entry -> entry.getCellName() + ":" + entry.isEnvironmentEntry()).sorted().collect(Collectors.toList());
	}

	@Test
	public void a_tcpCellNodeIsAddedStoredAndLinked() throws Exception {
		// Three additions are refused: a second B, an ingoing D, and a D with an empty password.
		assertRefused(cell("B", "secretAB", false));
		assertRefused(cell("D", "secretAB", true));
		assertRefused(cell("D", "", false));

		cells.addTcpCellNode(cell("D", "secretAB", false));
		TcpCellData stored = cells.getTcpCellData().stream().filter(data -> data.getCellName().equals("D")).findFirst().get();
		// The first node added gets V1; test c removes it by this identifier.
		assertEquals("V1", stored.getIdentifier());
		// The password is stored encrypted, and decrypting it with TwoWayPassword gives the plain
		// text back.
		assertNotEquals("secretAB", stored.getPassword());
		assertEquals("secretAB", TwoWayPassword.createFromEncryptedData(stored.getPassword()).getPassword());
		assertEquals(List.of("B:true", "D:false"), names(cells.getTcpCellData()));
		waitFor("link of D", 40000, () -> cells.getCellNodeForCell("D").getConnectionState() == 1);
		// Both active cells, B and D, report Connected.
		assertEquals(List.of("Connected", "Connected"),
				cells.getActiveTcpCellData().stream().map(TcpCellData::getState).collect(Collectors.toList()));
	}

	@Test
	public void b_addedNodeIsLoadedAgainAfterARestart() throws Exception {
		// After the restart, D comes back flagged as a run-time entry, not an environment entry.
		cells.shutdown(null);
		cells = CellTestHelper.startA(configA);
		assertEquals(List.of("B:true", "D:false"), names(cells.getTcpCellData()));
		waitFor("link of D", 40000, () -> cells.getCellNodeForCell("D").getConnectionState() == 1);
	}

	@Test
	public void c_removedNodeIsStoppedAndGone() throws Exception {
		// Removing V1 takes D out of the stored list, the active list and the cell nodes, while B
		// stays.
		cells.removeTcpCellNode("V1");
		assertEquals(List.of("B:true"), names(cells.getTcpCellData()));
		assertEquals(List.of("B"), cells.getActiveTcpCellData().stream().map(TcpCellData::getCellName).collect(Collectors.toList()));
		assertTrue(cells.getCellNodes().contains("B"));
		assertTrue(!cells.getCellNodes().contains("D"));
	}

	@Test
	public void d_monitorNeedsThePermissionAndRunsOnTheNamedClusterNode() throws Exception {
		CellCommunicationServiceMonitor monitor = ServiceRegistry.getServiceInstance("CellCommunicationServiceMonitor",
				CellCommunicationServiceMonitor.class);
		// The registered monitor is a cluster service. Both it and its local service must refuse
		// the call before the permission is granted.
		@SuppressWarnings("unchecked")
		CellCommunicationServiceMonitor local = ((LocalClusterService<CellCommunicationServiceMonitor>) monitor).getLocalService();
		for (CellCommunicationServiceMonitor refusing : List.of(monitor, local)) {
			try {
				refusing.getTcpCellData();
				fail("called without Cell.Admin");
			} catch (EpiBaseException e) {
			}
		}
		SecurityContext.setUserPermissions("Cell.Admin");
		try {
			// nodeX is not a node of this cluster, so the call has to fail.
			monitor.addTcpCell("nodeX", "E", "nodeE", "127.0.0.1", "secretAB", port, false);
			fail("a cluster node that the cluster does not have");
		} catch (EpiBaseException e) {
		}

		monitor.addTcpCell("nodeA", "E", "nodeE", "127.0.0.1", "secretAB", port, false);
		TcpCellData e = monitor.getTcpCellData().stream().filter(data -> data.getCellName().equals("E")).findFirst().get();
		e.setNodeName("nodeE2");
		// The password read back is the stored, encrypted one, as test a showed, so plain text is
		// set again before the update.
		e.setPassword("secretAB");
		monitor.updateTcpCell(e);
		assertEquals("nodeE2", cells.getCellNodeForCell("E").getNodeName());
		monitor.removeTcpCell("nodeA", e.getIdentifier());
		assertEquals(List.of("B:true"), names(monitor.getTcpCellData()));

		monitor.addRouterEntry("nodeA", "F", "B");
		CellRouterData route = monitor.getRouterEntries().get(0);
		route.setTargetCell("G");
		monitor.updateRouterEntry(route);
		assertEquals("G", monitor.getRouterEntries().get(0).getTargetCell());
		// Changing a router entry's target keeps its router id.
		assertEquals(route.getRouterId(), monitor.getRouterEntries().get(0).getRouterId());
		monitor.removeRouterEntry("nodeA", route.getRouterId());
		assertEquals(List.of(), monitor.getRouterEntries());

		List<String> overview = monitor.getNodeOverview().stream()
				.map(entry -> entry.getType() + ":" + entry.getNodeName() + ":" + entry.getState()).collect(Collectors.toList());
		// Lines read "type:node:state". B's outgoing link must be Connected, and there must be a
		// router line for C.
		assertTrue(overview.toString(), overview.contains("CELL.OUTGOING:nodeB:Connected"));
		assertTrue(overview.toString(), overview.stream().anyMatch(line -> line.startsWith("ROUTER:C:")));
		CellNodeStatisticData statistics = monitor.getCellStatistics().stream()
				.filter(data -> data.getNodeName().equals("nodeB")).findFirst().get();
		// B's statistics name nodeA, the cluster node that runs the link, and include a
		// connect.procedure value.
		assertEquals("nodeA", statistics.getClusterNode());
		assertEquals("Connected", statistics.getConnectionState());
		assertTrue(statistics.getCellKpiValues().stream().anyMatch(value -> value.getKey().equals("connect.procedure")));
	}

	@Test
	public void e_cellRunsFromItsConfigurationWithoutDatabase() throws Exception {
		// Swaps the persistence class for the dummy one and points the database at a location
		// under "nowhere", so C has to run from its configuration file alone.
		File configC = CellTestHelper.config("cell-c", port, folder, "CellPersistenceDatabase", "CellPersistenceDummy",
				"cell-c;", "nowhere/cell-c;IFEXISTS=TRUE;");
		Process cellC = CellTestHelper.startCell(configC, CellTester.class.getName());
		try {
			waitFor("C's link", 40000, () -> CellTestHelper.readLog(configC).contains("Successfully connected [C,nodeC] with cell node [B,nodeB]"));
		} finally {
			// In a finally block, so the child process is stopped even if the wait fails.
			cellC.destroyForcibly();
		}
	}
}
