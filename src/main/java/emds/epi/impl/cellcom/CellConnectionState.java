/*
 * Declares an enum type with no constants, so it has no values.
 */
package emds.epi.impl.cellcom;

public enum CellConnectionState {

	;
}
