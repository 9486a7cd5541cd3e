package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A unit of work of a thread: its members and its database connection are committed,
 * rolled back and closed together. Contexts nest; each one is a context of its own.
 */
public class RuntimeContext implements RuntimeContextHandle {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	public static final String DATABASECONTEXT = "DATABASECONTEXT";

	/**
	 * A stack per thread: the newest context is on top, and obtainContext returns it.
	 */
	private static final ThreadLocal<Deque<RuntimeContext>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

	private final List<TransactionAdapter> members = new ArrayList<>();

	private Connection connection;

	private int state = TransactionAdapter.OPEN;

	/**
	 * Opens a new context that becomes the current one of this thread
	 * @param transactional - whether the context does changes
	 */
	public static RuntimeContextHandle createContext(boolean transactional) {
		RuntimeContext context = new RuntimeContext();
		contexts.get().push(context);
		return context;
	}

	/**
	 * @return the innermost context of this thread
	 */
	public static RuntimeContext obtainContext() {
		RuntimeContext context = contexts.get().peek();
		if (context == null) {
			throw new IllegalStateException("No runtime context is active");
		}
		return context;
	}

	public static boolean isActive() {
		return !contexts.get().isEmpty();
	}

	public void registerMember(TransactionAdapter member) {
		members.add(member);
	}

	/**
	 * @return for DATABASECONTEXT the database connection of this context, opened on first use
	 */
	public <T> T getContextObject(String key, Class<T> type) throws SQLException {
		// Any other key gives null.
		if (!DATABASECONTEXT.equals(key)) {
			return null;
		}
		// One connection per context, opened on first use. Auto-commit is off, so only commit and
		// rollback end its changes.
		if (connection == null) {
			EnvironmentSettingsService settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
			// Needs a registered EnvironmentSettingsService and runtime.database.url set.
			connection = DriverManager.getConnection(settings.getParameterValue("runtime.database.url"));
			connection.setAutoCommit(false);
		}
		return type.cast(connection);
	}

	@Override
	public void commit() throws EpiBaseException {
		// The database commits first. On failure the state stays OPEN, so close rolls back.
		try {
			if (connection != null) {
				connection.commit();
			}
		} catch (SQLException e) {
			// the caller rolls back, or close does
			throw new TechnicalException("Failed to commit the runtime context", e, true);
		}
		state = TransactionAdapter.COMMITTED;
		// Iterates over a copy, so a member that registers another one during the loop cannot
		// break it.
		for (TransactionAdapter member : new ArrayList<>(members)) {
			// Each member sees the new state before its own commit runs.
			member.protocollState = state;
			member.commit();
		}
	}

	@Override
	public void rollback() {
		// A failed database rollback is only logged, so the members are still rolled back.
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Failed to roll back the runtime context", e);
		}
		state = TransactionAdapter.ROLLED_BACK;
		for (TransactionAdapter member : new ArrayList<>(members)) {
			member.protocollState = state;
			member.rollback();
		}
	}

	@Override
	public void close() {
		// A context that was neither committed nor rolled back is rolled back before closing.
		if (state == TransactionAdapter.OPEN) {
			rollback();
		}
		// The connection is closed and the context removed even when a member's close throws.
		try {
			for (TransactionAdapter member : new ArrayList<>(members)) {
				member.close();
			}
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Failed to close the database connection", e);
			}
			// Removes this context wherever it sits in the stack, so a close out of order does not
			// remove another context.
			contexts.get().remove(this);
		}
	}
}
