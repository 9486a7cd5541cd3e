/*
 * Tests CellPersistenceDatabase directly, each test against its own database. Before every test,
 * the base services are registered with a new database name, and one cell row and one router row
 * of another cluster node, nodeO, are inserted and committed. Each test then works in a second
 * open context that the @After method closes. The local lists are expected to hold only this
 * node's rows and the global lists every node's rows, so with the inserted rows each global count
 * is one more than the local count.
 */
package emds.epi.impl.cellcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CellPersistenceDatabaseTest {

	private final CellPersistenceDatabase persistence = new CellPersistenceDatabase();

	/**
	 * Static, so the name changes for every test even though JUnit makes a new instance for each:
	 * "persistence0", then "persistence1", and so on.
	 */
	private static int database = 0;

	private RuntimeContextHandle handle;

	@Before
	public void openContext() throws Exception {
		CellTestHelper.registerBaseServices("persistence" + database++);
		handle = RuntimeContext.createContext(true);
		// a cell and a route of another cluster node
		RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class).createStatement().executeUpdate(
				"insert into ORC_ESB_TCP_CELL values('O1','nodeO','X','127.0.0.1','pw',1,false,'nodeX',true);"
				+ "insert into ORC_ESB_ROUTER values('O2','X','Y','nodeO',true)");
		// The inserted rows are committed and their context is closed, and each test then gets a
		// fresh context.
		handle.commit();
		handle.close();
		handle = RuntimeContext.createContext(true);
	}

	@After
	public void closeContext() {
		handle.close();
	}

	/**
	 * The password text is stored as given; these tests do not encrypt it.
	 */
	private static TcpCellData cell(String name, boolean environmentEntry) {
		TcpCellData data = new TcpCellData();
		data.setCellName(name);
		data.setNodeName("node" + name);
		data.setTcpEndpoint("127.0.0.1");
		data.setPassword("encrypted");
		data.setPort(4711);
		data.setEnvironmentEntry(environmentEntry);
		return data;
	}

	@Test
	public void tcpCellsAreStoredFoundListedAndRemoved() throws Exception {
		TcpCellData stored = cell("A", false);
		persistence.saveTcpCellData(stored);
		// Saving fills the identifier into the object that was passed in.
		assertEquals("V1", stored.getIdentifier());

		TcpCellData byName = persistence.searchTcpCellData("A", false);
		assertEquals("V1", byName.getIdentifier());
		// The owning node is filled in by the persistence as nodeT, since cell never sets it.
		assertEquals("nodeT", byName.getOwningNode());
		assertEquals("nodeA", byName.getNodeName());
		assertEquals(4711, byName.getPort());
		// The second argument chooses the search key: false searches by cell name, true by
		// identifier.
		assertEquals("A", persistence.searchTcpCellData("V1", true).getCellName());
		// The other cluster node's row, inserted with X, is not found by this search.
		assertNull(persistence.searchTcpCellData("X", false));
		assertEquals(1, persistence.getLocalTcpCellData().size());
		// Two global rows: A and the row inserted for nodeO.
		assertEquals(2, persistence.getGlobalTcpCellData().size());

		persistence.removeTcpCellData("V1");
		assertNull(persistence.searchTcpCellData("V1", true));
	}

	@Test
	public void routerEntriesAreStoredFoundListedAndRemoved() throws Exception {
		CellRouterData route = new CellRouterData();
		route.setTargetCell("C");
		route.setHopName("B");
		persistence.saveRouterEntry(route);
		// Saving a route fills in its id, here ROUTER1.
		assertEquals("ROUTER1", route.getRouterId());

		assertEquals("B", persistence.searchRouterData("C", false).getHopName());
		assertEquals("C", persistence.searchRouterData("ROUTER1", true).getTargetCell());
		handle.commit();
		assertEquals(1, persistence.getLocalRouterData().size());
		assertEquals(2, persistence.getGlobalRouterData().size());

		persistence.removeRouterEntry("ROUTER1");
		// After removal, a search by target cell finds nothing.
		assertNull(persistence.searchRouterData("C", false));
	}

	@Test
	public void onlyTheEnvironmentEntriesOfThisNodeAreRemoved() throws Exception {
		persistence.saveTcpCellData(cell("E", true));
		persistence.saveTcpCellData(cell("F", false));
		// Removes only the environment entries of this node: E is dropped, F stays, and nodeO's
		// inserted row stays too, which gives the global count of 2.
		persistence.removeLocalImageOfEnvironmentSetting();
		assertEquals(1, persistence.getLocalTcpCellData().size());
		assertEquals("F", persistence.getLocalTcpCellData().get(0).getCellName());
		assertEquals("the other node's entries stay", 2, persistence.getGlobalTcpCellData().size());
	}
}
