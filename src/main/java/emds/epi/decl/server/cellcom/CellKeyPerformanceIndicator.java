/*
 * Sums the calls of one key: count, total and longest duration; report and getSnapShot share one
 * lock, so a snapshot never sees a half-applied report.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.server.cellcom.monitor.data.CellKpiValue;

/**
 * Number and durations of the calls of one key.
 */
public class CellKeyPerformanceIndicator {

	private final String key;
	private long count;
	private long totalMillis;
	private long maxMillis;

	public CellKeyPerformanceIndicator(String key) {
		this.key = key;
	}

	synchronized void report(long durationMillis) {
		count++;
		totalMillis += durationMillis;
		// maxMillis starts at 0, so a negative duration never becomes the maximum.
		maxMillis = Math.max(maxMillis, durationMillis);
	}

	public synchronized CellKpiValue getSnapShot() {
		return new CellKpiValue(key, count, totalMillis, maxMillis);
	}
}
