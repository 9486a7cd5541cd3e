package emds.epi.decl.exceptions;

/**
 * A configuration that is missing or not allowed.
 */
public class ConfigurationException extends EpiBaseException {

	/**
	 * Version 1 of the serialized form, shared with EpiBaseException.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * The message is taken from the cause, so a null cause throws a NullPointerException here.
	 */
	public ConfigurationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
