/*
 * Kind of a SystemEvent, printed first by SystemEvent.toString.
 */
package emds.epi.decl.server.event;

public enum EventType {

	ERROR,

	INFO;
}
