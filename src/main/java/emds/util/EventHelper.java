package emds.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EventHelper {

	/**
	 * @return the details of an event about the error: what was done, and the stack trace
	 */
	public static String createFromThrowable(String context, Throwable t) {
		StringWriter details = new StringWriter();
		details.write(context + ": ");
		t.printStackTrace(new PrintWriter(details));
		return details.toString();
	}
}
