package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

/**
 * A line of the node overview: a cell node or a router entry with its state.
 */
public class CellNodeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String cellName;
	private final String nodeName;
	private final String type;
	private final String state;

	/**
	 * Immutable; state is display text, not the int state of CellNode, and any field may be null.
	 */
	public CellNodeEntry(String cellName, String nodeName, String type, String state) {
		this.cellName = cellName;
		this.nodeName = nodeName;
		this.type = type;
		this.state = state;
	}

	public String getCellName() {
		return cellName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getType() {
		return type;
	}

	public String getState() {
		return state;
	}
}
