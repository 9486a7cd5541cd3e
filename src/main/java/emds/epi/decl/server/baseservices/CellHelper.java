package emds.epi.decl.server.baseservices;

/**
 * Names and states of cells and cell nodes.
 */
public class CellHelper {

	/**
	 * separates the cell from the node in a unique cell node name
	 */
	public static final String NAME_SEPERATOR = ",";

	/**
	 * Example: cell "A" and node "n1" give "A,n1". The cell name must not contain a comma, since
	 * getCellName cuts at the first one.
	 */
	public static String makeUniqueCellNodeName(String cellName, String nodeName) {
		return cellName + NAME_SEPERATOR + nodeName;
	}

	/**
	 * Uses the values of CellNode.getConnectionState; 0 and any other value give "Unknown".
	 */
	public static String encodeCellState(int state) {
		if (state == 1) {
			return "Connected";
		}
		if (state == -1) {
			return "Not connected";
		}
		return "Unknown";
	}

	/**
	 * @return true, if both names belong to the same cell; a bare cell name matches any node of that cell
	 */
	public static boolean isCellIdEqual(String cellId, String otherCellId) {
		return getCellName(cellId).equals(getCellName(otherCellId));
	}

	/**
	 * "A,n1" gives "A", and a bare "A" stays "A"; a null id throws.
	 */
	private static String getCellName(String cellId) {
		int index = cellId.indexOf(NAME_SEPERATOR);
		return index < 0 ? cellId : cellId.substring(0, index);
	}
}
