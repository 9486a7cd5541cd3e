package emds.epi.decl.server.cellcom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts the calls of each key and their durations.
 */
public class CellKPIProfiler {

	private final Map<String, CellKeyPerformanceIndicator> usage = new TreeMap<>();

	/**
	 * @param startMillis - the time the reported call started at
	 */
	public void reportUsage(String key, long startMillis) {
		// Measured before taking the lock, so waiting on other reporters is not counted.
		long duration = System.currentTimeMillis() - startMillis;
		synchronized (usage) {
			// TreeMap keeps the keys sorted, so getKpiUsage lists them by key.
			usage.computeIfAbsent(key, CellKeyPerformanceIndicator::new).report(duration);
		}
	}

	public List<CellKeyPerformanceIndicator> getKpiUsage() {
		synchronized (usage) {
			// A copy of the list, so callers can iterate while others report; the indicators in it
			// are shared.
			return new ArrayList<>(usage.values());
		}
	}
}
