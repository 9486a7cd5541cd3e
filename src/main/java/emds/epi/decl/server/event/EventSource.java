/*
 * Names where a SystemEvent comes from; CELL_COMMUNICATION is its single constant.
 */
package emds.epi.decl.server.event;

public enum EventSource {

	CELL_COMMUNICATION;
}
