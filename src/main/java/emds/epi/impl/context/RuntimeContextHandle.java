package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Ends a runtime context: commit or rollback, then close in any case.
 */
public interface RuntimeContextHandle {

	void commit() throws EpiBaseException;

	void rollback();

	void close();
}
