/*
 * Serializable bean for one router entry: its id, the target cell, the hop cell the route passes
 * through, the orchestraNode, the environmentEntry flag and a connection state text. The
 * no-argument constructor leaves every field null or false. The four-argument one sets four fields
 * but leaves environmentEntry false and connectionState null.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

/**
 * A route to a remote cell through a hop cell.
 */
public class CellRouterData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String routerId;
	private String targetCell;
	private String hopName;
	private String orchestraNode;
	private boolean environmentEntry;
	private String connectionState;

	public CellRouterData() {
	}

	/**
	 * Mind the argument order: orchestraNode comes first, ahead of routerId, unlike the field
	 * order.
	 */
	public CellRouterData(String orchestraNode, String routerId, String targetCell, String hopName) {
		this.orchestraNode = orchestraNode;
		this.routerId = routerId;
		this.targetCell = targetCell;
		this.hopName = hopName;
	}

	public String getRouterId() {
		return routerId;
	}

	public void setRouterId(String routerId) {
		this.routerId = routerId;
	}

	public String getTargetCell() {
		return targetCell;
	}

	public void setTargetCell(String targetCell) {
		this.targetCell = targetCell;
	}

	public String getHopName() {
		return hopName;
	}

	public void setHopName(String hopName) {
		this.hopName = hopName;
	}

	public String getOrchestraNode() {
		return orchestraNode;
	}

	public void setOrchestraNode(String orchestraNode) {
		this.orchestraNode = orchestraNode;
	}

	public boolean isEnvironmentEntry() {
		return environmentEntry;
	}

	public void setEnvironmentEntry(boolean environmentEntry) {
		this.environmentEntry = environmentEntry;
	}

	public String getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}
}
