/*
 * Logs an error text with its throwable at SEVERE to the "emds.runtime" logger, which
 * ResourceHelper also uses.
 */
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	public static void logError(String text, Throwable t) {
		logger.log(Level.SEVERE, text, t);
	}
}
