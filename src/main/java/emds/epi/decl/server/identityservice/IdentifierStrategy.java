package emds.epi.decl.server.identityservice;

import java.sql.SQLException;

/**
 * Makes new identifiers.
 */
public interface IdentifierStrategy {

	/**
	 * @return the prefix followed by the next value of the source
	 */
	String getStringIdentifier(String source, String prefix) throws SQLException;
}
