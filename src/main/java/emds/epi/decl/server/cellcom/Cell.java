package emds.epi.decl.server.cellcom;

/**
 * A cell: a named group of cell nodes.
 */
public interface Cell {

	String getCellName();
}
