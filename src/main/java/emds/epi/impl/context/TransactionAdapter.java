package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A member of a runtime context, told of its commit, rollback and close.
 */
public class TransactionAdapter {

	protected static final int OPEN = 0;
	protected static final int COMMITTED = 1;
	protected static final int ROLLED_BACK = 2;

	/**
	 * Every adapter starts OPEN; the field is package-private so code of this package can move it
	 * on.
	 */
	int protocollState = OPEN;

	public void commit() throws EpiBaseException {
	}

	public void rollback() {
	}

	public void close() {
	}

	/**
	 * @return 0 open, 1 committed, 2 rolled back
	 */
	protected int getProtocollState() {
		return protocollState;
	}
}
