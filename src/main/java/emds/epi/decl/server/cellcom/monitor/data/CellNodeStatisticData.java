/*
 * Mutable, serializable bean that gathers one cell node's statistics for getCellStatistics: the
 * cluster node it was read on, the cell and node names, the connection state as text, the number
 * of current connections and a list of KPI snapshots. Each field stays null or 0 until its setter
 * runs.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * State, connections and KPI values of a cell node.
 */
public class CellNodeStatisticData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clusterNode;
	private String cellName;
	private String nodeName;
	/**
	 * Holds text, such as the "Connected", "Not connected" or "Unknown" that
	 * CellHelper.encodeCellState gives.
	 */
	private String connectionState;
	private int activeConnections;
	private List<CellKpiValue> cellKpiValues;

	public String getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}

	public String getCellName() {
		return cellName;
	}

	public void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}

	public int getActiveConnections() {
		return activeConnections;
	}

	public void setActiveConnections(int activeConnections) {
		this.activeConnections = activeConnections;
	}

	public List<CellKpiValue> getCellKpiValues() {
		return cellKpiValues;
	}

	/**
	 * The list is stored as passed, so later changes by the caller show through.
	 */
	public void setCellKpiValues(List<CellKpiValue> cellKpiValues) {
		this.cellKpiValues = cellKpiValues;
	}
}
