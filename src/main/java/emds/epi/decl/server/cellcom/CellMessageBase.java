/*
 * Keeps the command, fixed at construction, and the mutable routing fields every CellMessage
 * exposes: source and target node, hop count and message identifier. A subclass such as
 * Acknowledgement passes its COMMAND constant to the constructor and supplies saveTo and readFrom
 * for its own content.
 */
package emds.epi.decl.server.cellcom;

/**
 * Holds the routing data of a cell message; subclasses write and read their own content.
 */
public abstract class CellMessageBase implements CellMessage {

	private final String command;
	private String sourceNode;
	private String targetNode;
	/**
	 * hopCount starts at 0 and changes only through setHopCount.
	 */
	private int hopCount;
	private String messageIdentifier;

	protected CellMessageBase(String command) {
		this.command = command;
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public String getSourceNode() {
		return sourceNode;
	}

	@Override
	public void setSourceNode(String sourceNode) {
		this.sourceNode = sourceNode;
	}

	@Override
	public String getTargetNode() {
		return targetNode;
	}

	@Override
	public void setTargetNode(String targetNode) {
		this.targetNode = targetNode;
	}

	@Override
	public int getHopCount() {
		return hopCount;
	}

	@Override
	public void setHopCount(int hopCount) {
		this.hopCount = hopCount;
	}

	@Override
	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	@Override
	public void setMessageIdentifier(String messageIdentifier) {
		this.messageIdentifier = messageIdentifier;
	}
}
