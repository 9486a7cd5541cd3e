/*
 * Tests RuntimeContext transactions against an in-memory H2 database set up once by
 * registerBaseServices. recorder builds TransactionAdapter members that log each call together
 * with the value of getProtocollState. The tests use these logs to check that members are
 * committed or rolled back and then closed in registration order, that a nested context is handled
 * on its own, and that the context's database connection follows the context's commit or rollback.
 * Each test closes every context it opens, leaving none active.
 */
package emds.epi.impl.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emds.epi.impl.cellcom.CellTestHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuntimeContextTest {

	@BeforeClass
	public static void registerServices() throws Exception {
		CellTestHelper.registerBaseServices("context");
	}

	/**
	 * Every adapter appends to the shared list, so the list's order shows the order of calls
	 * across members.
	 */
	private static TransactionAdapter recorder(List<String> calls, String name) {
		return new TransactionAdapter() {
			@Override
			public void commit() {
				calls.add(name + ".commit" + getProtocollState());
			}

			@Override
			public void rollback() {
				calls.add(name + ".rollback" + getProtocollState());
			}

			@Override
			public void close() {
				calls.add(name + ".close" + getProtocollState());
			}
		};
	}

	@Test
	public void membersSeeCommitRollbackAndCloseInOrder() throws Exception {
		List<String> calls = new ArrayList<>();
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		RuntimeContext.obtainContext().registerMember(recorder(calls, "a"));
		RuntimeContext.obtainContext().registerMember(recorder(calls, "b"));
		handle.commit();
		handle.close();
		// Both members get commit before either gets close.
		assertEquals(List.of("a.commit1", "b.commit1", "a.close1", "b.close1"), calls);

		calls.clear();
		handle = RuntimeContext.createContext(true);
		RuntimeContext.obtainContext().registerMember(recorder(calls, "a"));
		handle.close();
		// A close without a commit causes a rollback before the close, and afterwards no context
		// is active.
		assertEquals("a close without commit rolls back", List.of("a.rollback2", "a.close2"), calls);
		assertFalse(RuntimeContext.isActive());
	}

	@Test
	public void nestedContextIsOneOfItsOwn() throws Exception {
		List<String> calls = new ArrayList<>();
		RuntimeContextHandle outer = RuntimeContext.createContext(true);
		RuntimeContext outerContext = RuntimeContext.obtainContext();
		outerContext.registerMember(recorder(calls, "outer"));
		// The inner context's commit and close reach only its own member, and after it is closed
		// obtainContext returns the outer context again.
		RuntimeContextHandle inner = RuntimeContext.createContext(true);
		RuntimeContext.obtainContext().registerMember(recorder(calls, "inner"));
		inner.commit();
		inner.close();
		assertEquals(List.of("inner.commit1", "inner.close1"), calls);
		assertSame(outerContext, RuntimeContext.obtainContext());
		outer.rollback();
		outer.close();
		assertEquals(List.of("inner.commit1", "inner.close1", "outer.rollback2", "outer.close2"), calls);
		assertFalse(RuntimeContext.isActive());
	}

	@Test
	public void databaseConnectionIsCommittedOrRolledBackWithItsContext() throws Exception {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		// Within one context, the same key returns the same Connection.
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		assertSame(connection, RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class));
		connection.createStatement().executeUpdate("insert into ORC_ESB_ROUTER values('R1','X','Y','nodeT',false)");
		handle.rollback();
		handle.close();
		// Closing the context closes its connection, and the rolled back insert leaves the table
		// empty. countRouters reads through a context of its own.
		assertTrue(connection.isClosed());
		assertEquals(0, countRouters());

		handle = RuntimeContext.createContext(true);
		RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class).createStatement()
				.executeUpdate("insert into ORC_ESB_ROUTER values('R2','X','Y','nodeT',false)");
		handle.commit();
		handle.close();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its connections close, so the
		// committed row can still be counted.
		assertEquals(1, countRouters());
	}

	private int countRouters() throws Exception {
		// The handle is closed in finally, so a failing query still leaves no context active.
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try (ResultSet resultSet = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class)
				.createStatement().executeQuery("select count(*) from ORC_ESB_ROUTER")) {
			resultSet.next();
			return resultSet.getInt(1);
		} finally {
			handle.close();
		}
	}
}
