/*
 * Immutable snapshot of one key's KPI counters, made by CellKeyPerformanceIndicator.getSnapShot;
 * being Serializable, it can travel inside monitor results.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

/**
 * Number and durations of the calls of one key at one time.
 */
public class CellKpiValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final long count;
	private final long totalMillis;
	private final long maxMillis;

	public CellKpiValue(String key, long count, long totalMillis, long maxMillis) {
		this.key = key;
		this.count = count;
		this.totalMillis = totalMillis;
		this.maxMillis = maxMillis;
	}

	public String getKey() {
		return key;
	}

	public long getCount() {
		return count;
	}

	/**
	 * The average follows from total and count, e.g. 30 ms over 3 calls gives 10 ms; with a count
	 * of 0 there is nothing to divide.
	 */
	public long getTotalMillis() {
		return totalMillis;
	}

	public long getMaxMillis() {
		return maxMillis;
	}
}
