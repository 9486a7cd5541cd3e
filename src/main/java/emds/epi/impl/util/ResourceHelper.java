package emds.epi.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceHelper {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Closes the resource, if there is one; a failure is only logged
	 */
	public static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			logger.log(Level.FINE, "Failed to close " + resource, e);
		}
	}
}
