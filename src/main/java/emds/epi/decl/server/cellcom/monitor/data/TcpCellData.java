/*
 * Serializable bean for one TCP cell node: its identifier, owning node, cell and node names,
 * endpoint and port, password, ingoing flag, environmentEntry flag and state text. It has only the
 * default constructor, so each field starts null, 0 or false until its setter runs.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

/**
 * A TCP cell node as stored and shown to the administrator.
 */
public class TcpCellData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identifier is the key that removeTcpCell and removeTcpCellNode take to pick the stored
	 * node.
	 */
	private String identifier;
	private String owningNode;
	private String cellName;
	private String nodeName;
	private String tcpEndpoint;
	private String password;
	private int port;
	/**
	 * Matches the isIngoing argument of addTcpCell and the flag of
	 * CellCommunicationService.getAllCellNodes.
	 */
	private boolean ingoing;
	private boolean environmentEntry;
	private String state;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getOwningNode() {
		return owningNode;
	}

	public void setOwningNode(String owningNode) {
		this.owningNode = owningNode;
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

	public String getTcpEndpoint() {
		return tcpEndpoint;
	}

	public void setTcpEndpoint(String tcpEndpoint) {
		this.tcpEndpoint = tcpEndpoint;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isIngoing() {
		return ingoing;
	}

	public void setIngoing(boolean ingoing) {
		this.ingoing = ingoing;
	}

	public boolean isEnvironmentEntry() {
		return environmentEntry;
	}

	public void setEnvironmentEntry(boolean environmentEntry) {
		this.environmentEntry = environmentEntry;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
