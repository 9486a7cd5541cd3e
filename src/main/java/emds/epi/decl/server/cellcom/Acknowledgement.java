package emds.epi.decl.server.cellcom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Answer that carries the error of a message that failed on the remote cell.
 */
public class Acknowledgement extends CellMessageBase {

	public final static String COMMAND = "COMMAND.ACK";

	/**
	 * Without an error these empty defaults are sent, since writeUTF cannot write null.
	 */
	private boolean exception = false;
	private String message = "";
	private String stacktrace = "";

	public Acknowledgement() {
		super(COMMAND);
	}

	public Acknowledgement(Throwable error) {
		this();
		exception = true;
		// A null message is replaced by the class name, as writeUTF cannot write null.
		message = error.getMessage() == null ? error.getClass().getName() : error.getMessage();
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		stacktrace = trace.toString();
	}

	public boolean hasException() {
		return exception;
	}

	public String getMessage() {
		return message;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	@Override
	public void saveTo(DataOutputStream out, int remoteProtocollVersion) throws IOException {
		// Field order must match readFrom exactly, or the remote side reads garbage.
		out.writeBoolean(exception);
		out.writeUTF(fit(message));
		out.writeUTF(fit(stacktrace));
	}

	/**
	 * writeUTF takes at most 65535 bytes, and a char takes up to 3 of them: a longer text is cut
	 */
	private static String fit(String text) {
		// 65535 / 3 = 21845 chars; at 3 bytes at most each, that is at most 65535 bytes.
		return text.length() > 65535 / 3 ? text.substring(0, 65535 / 3) : text;
	}

	@Override
	public void readFrom(DataInputStream in, int remoteProtocollVersion) throws IOException {
		exception = in.readBoolean();
		message = in.readUTF();
		stacktrace = in.readUTF();
	}
}
