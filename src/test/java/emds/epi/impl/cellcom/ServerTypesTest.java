/*
 * Unit tests of server helper types that need no running cells: TwoWayPassword's reversible
 * encryption, CellHelper's names and state texts, a TcpCommCellNode created from a configuration
 * element, a CellImpl without nodes, and CellKPIProfiler's counts per key. Each test builds its
 * own objects and shares no state with the others.
 */
package emds.epi.impl.cellcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.cellcom.CellKPIProfiler;
import emds.epi.decl.server.cellcom.monitor.data.CellKpiValue;
import emds.epi.impl.security.TwoWayPassword;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.List;

import org.junit.Test;

public class ServerTypesTest {

	@Test
	public void twoWayPasswordIsStoredEncryptedAndComparedWithPlainText() throws Exception {
		// The stored form must not contain the plain text, yet it decrypts back to it, and equals
		// compares against a plain string.
		String stored = TwoWayPassword.createFromData("secret").getEncryptedPassword();
		assertFalse(stored.contains("secret"));
		TwoWayPassword password = TwoWayPassword.createFromEncryptedData(stored);
		assertEquals("secret", password.getPassword());
		assertTrue(password.equals("secret"));
		assertFalse(password.equals("wrong"));
	}

	@Test
	public void cellNamesAndStates() {
		// A unique name joins cell and node with a comma. isCellIdEqual compares only the cell
		// parts, so "A" and "A,nodeX" both match "A,nodeA".
		assertEquals("A,nodeA", CellHelper.makeUniqueCellNodeName("A", "nodeA"));
		assertTrue(CellHelper.isCellIdEqual("A", "A,nodeA"));
		assertTrue(CellHelper.isCellIdEqual("A,nodeX", "A,nodeA"));
		assertFalse(CellHelper.isCellIdEqual("B,nodeA", "A,nodeA"));
		// Code 1 gives "Connected", -1 gives "Not connected", and a code outside these, such as
		// 65535, gives "Unknown".
		assertEquals("Connected", CellHelper.encodeCellState(1));
		assertEquals("Not connected", CellHelper.encodeCellState(-1));
		assertEquals("Unknown", CellHelper.encodeCellState(65535));
	}

	@Test
	public void configuredNodeIsCreatedFromItsElement() throws Exception {
		// loadTypedClassFromConfiguration creates the class named in the class attribute and
		// returns it as the requested type; with no port attribute, the port is -1.
		TcpCommCellNode node = ClassLoaderHelper.loadTypedClassFromConfiguration(CellTestHelper.element(
				"<remotepeer class='emds.epi.impl.cellcom.TcpCommCellNodeImpl' mode='ingoing' cell='B' name='nodeB'"
				+ " endpoint='127.0.0.1' password='pw'/>"), TcpCommCellNode.class);
		assertEquals("B,nodeB", node.getUniqueName());
		assertTrue(node.isIngoing());
		assertEquals("127.0.0.1", node.getAddress().getHostAddress());
		assertEquals("port defaults to -1", -1, node.getPort());
		assertTrue(node.getPassword().equals("pw"));

		// Without cell and mode attributes, the cell takes the node's name and the node is not
		// ingoing.
		TcpCommCellNode defaults = ClassLoaderHelper.loadTypedClassFromConfiguration(CellTestHelper.element(
				"<remotepeer class='emds.epi.impl.cellcom.TcpCommCellNodeImpl' name='nodeC' endpoint='127.0.0.1' port='7'/>"),
				TcpCommCellNode.class);
		assertEquals("the cell defaults to the node name", "nodeC,nodeC", defaults.getUniqueName());
		assertFalse(defaults.isIngoing());

		// getChildElements returns every matching child, including repeats, and getChild returns
		// null when no child matches.
		assertEquals(2, CellTestHelper.element("<a><b/><c/><b/></a>").getChildElements("b").size());
		assertEquals(null, CellTestHelper.element("<a/>").getChild("b"));
	}

	@Test
	public void cellWithoutNodesHasNoConnectionOrNode() {
		CellImpl cell = new CellImpl("X");
		assertNull(cell.getConnection());
		assertNull(cell.getCellNode());
	}

	@Test
	public void profilerCountsCallsAndDurationsPerKey() {
		CellKPIProfiler profiler = new CellKPIProfiler();
		long now = System.currentTimeMillis();
		// reportUsage takes a start time, so these two calls last about 100 and 300 ms: their
		// total is at least 400, their maximum at least 300, and the two differ.
		profiler.reportUsage("send", now - 100);
		profiler.reportUsage("send", now - 300);
		profiler.reportUsage("receive", now);
		// The test expects the "receive" entry at index 0 and the "send" entry at index 1.
		List<CellKpiValue> values = List.of(profiler.getKpiUsage().get(0).getSnapShot(), profiler.getKpiUsage().get(1).getSnapShot());
		assertEquals("receive", values.get(0).getKey());
		assertEquals(1, values.get(0).getCount());
		CellKpiValue send = values.get(1);
		assertEquals(2, send.getCount());
		assertTrue(send.getTotalMillis() >= 400);
		assertTrue(send.getMaxMillis() >= 300);
		assertNotEquals(send.getTotalMillis(), send.getMaxMillis());
	}
}
