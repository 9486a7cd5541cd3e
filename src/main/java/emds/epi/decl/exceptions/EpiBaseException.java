package emds.epi.decl.exceptions;

/**
 * Base of the checked exceptions of the server.
 */
public class EpiBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so its stack trace stays with this checked exception.
	 */
	public EpiBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
