package emds.epi.decl.server.identityservice;

/**
 * Hands out the strategies that make new identifiers.
 */
public interface IdentityService {

	/**
	 * @return the strategy of that name, or null when there is none
	 */
	IdentifierStrategy getStrategy(String name);
}
