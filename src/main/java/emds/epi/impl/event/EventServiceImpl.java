/*
 * Acts as both the event service and its own event client, so publishing an event only writes it
 * to the log.
 */
package emds.epi.impl.event;

import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The event engine of this server node: writes each event to the log.
 */
public class EventServiceImpl implements EventService, EventClient {

	private static final Logger logger = Logger.getLogger("emds.event");

	@Override
	public EventClient getEventClient() {
		return this;
	}

	@Override
	public void publishEventEnforced(SystemEvent event) {
		// ERROR events are logged at SEVERE and every other type at INFO; the event's toString
		// fills the {0} placeholder.
		logger.log(event.getType() == EventType.ERROR ? Level.SEVERE : Level.INFO, "EVENT {0}", event);
	}
}
