package emds.epi.decl.server.cellcom;

/**
 * Executes the messages of one command.
 */
public interface CellCommandHandler {

	/**
	 * @return the answer sent back to the sender, or null for none
	 */
	CellMessage executeCommand(CellMessage message) throws Exception;
}
