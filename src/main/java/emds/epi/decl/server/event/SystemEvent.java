package emds.epi.decl.server.event;

/**
 * An event of the server: what happened, where, and the details of an error.
 */
public class SystemEvent {

	private final EventType type;
	private final EventSource source;
	private final Enum<?> action;
	private final String text;
	private final String reference;
	private final String details;

	/**
	 * @param reference - the object the event is about, or null
	 * @param details - the details of an error, or null
	 */
	public SystemEvent(EventType type, EventSource source, Enum<?> action, String text, String reference, String details) {
		this.type = type;
		this.source = source;
		this.action = action;
		this.text = text;
		this.reference = reference;
		this.details = details;
	}

	public EventType getType() {
		return type;
	}

	@Override
	public String toString() {
		// Example: "ERROR CELL_COMMUNICATION <action> [A,n1]: lost", then details on a new line.
		// Without a reference there are no brackets, and a null text prints "null".
		return type + " " + source + " " + action + (reference == null ? "" : " [" + reference + "]") + ": " + text
				+ (details == null ? "" : "\n" + details);
	}
}
