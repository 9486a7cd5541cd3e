package emds.epi.decl.server.cellcom;

/**
 * The connection state of a cell before and after a check (see {@link CellNode#getConnectionState()}).
 */
public class CellStateChange {

	private final int stateBefore;
	private final int stateAfter;

	/**
	 * Both use 1 connected, -1 not connected and 0 unknown; equal values are accepted.
	 */
	public CellStateChange(int stateBefore, int stateAfter) {
		this.stateBefore = stateBefore;
		this.stateAfter = stateAfter;
	}

	public int getStateBefore() {
		return stateBefore;
	}

	public int getStateAfter() {
		return stateAfter;
	}
}
