package emds.epi.impl.identityservice;

import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.context.RuntimeContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Makes identifiers; its strategy SEQUENCE takes the next value of a database sequence
 * through the database connection of the current runtime context.
 */
public class IdentityServiceImpl implements IdentityService, IdentifierStrategy {

	@Override
	public IdentifierStrategy getStrategy(String name) {
		return "SEQUENCE".equals(name) ? this : null;
	}

	/**
	 * @param sequence - the name of the database sequence
	 */
	@Override
	public String getStringIdentifier(String sequence, String prefix) throws SQLException {
		Connection conn = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT, Connection.class);
		try (Statement statement = conn.createStatement();
				ResultSet resultSet = statement.executeQuery("select next value for " + sequence)) {
			resultSet.next();
			return prefix + resultSet.getLong(1);
		}
	}
}
