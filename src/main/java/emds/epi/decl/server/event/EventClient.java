package emds.epi.decl.server.event;

/**
 * Publishes events.
 */
public interface EventClient {

	/**
	 * Publishes the event whatever the event filters say
	 */
	void publishEventEnforced(SystemEvent event);
}
