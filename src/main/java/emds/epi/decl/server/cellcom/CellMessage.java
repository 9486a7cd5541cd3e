package emds.epi.decl.server.cellcom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message sent between cells. A class of it is created by reflection when received:
 * it needs a public constructor without arguments and a public static field COMMAND.
 */
public interface CellMessage {

	String getCommand();

	String getSourceNode();

	void setSourceNode(String sourceNode);

	String getTargetNode();

	void setTargetNode(String targetNode);

	int getHopCount();

	void setHopCount(int hopCount);

	String getMessageIdentifier();

	void setMessageIdentifier(String messageIdentifier);

	/**
	 * saveTo and readFrom must write and read the same fields in the same order for a given
	 * protocol version.
	 */
	void saveTo(DataOutputStream out, int remoteProtocollVersion) throws IOException;

	void readFrom(DataInputStream in, int remoteProtocollVersion) throws IOException;
}
