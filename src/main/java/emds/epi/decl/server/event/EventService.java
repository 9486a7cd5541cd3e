package emds.epi.decl.server.event;

/**
 * The event engine of the server.
 */
public interface EventService {

	EventClient getEventClient();
}
