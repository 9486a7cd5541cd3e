package emds.epi.decl.exceptions;

/**
 * A technical failure. The flag tells whether the failure is temporary (no connection,
 * target unreachable, DNS or SQL failure), so that a later try may succeed.
 */
public class TechnicalException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructors and never changed. True means a later try of the same call may
	 * succeed.
	 */
	private final boolean temporary;

	public TechnicalException(String message, boolean temporary) {
		super(message);
		this.temporary = temporary;
	}

	public TechnicalException(String message, Throwable cause, boolean temporary) {
		super(message, cause);
		this.temporary = temporary;
	}

	public boolean isTemporary() {
		return temporary;
	}
}
