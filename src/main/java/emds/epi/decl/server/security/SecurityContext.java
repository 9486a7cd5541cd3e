package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Set;

/**
 * The permissions of the user that the current thread acts for.
 */
public class SecurityContext {

	/**
	 * Each thread starts with an empty set, so it passes no check until permissions are set.
	 */
	private static final ThreadLocal<Set<String>> userPermissions = ThreadLocal.withInitial(Set::of);

	/**
	 * Says which permissions the user of the current thread holds
	 */
	public static void setUserPermissions(String... permissions) {
		// Replaces the earlier permissions; Set.of throws on a null or duplicate permission.
		userPermissions.set(Set.of(permissions));
	}

	public static void checkUserPermission(String permission) throws EpiBaseException {
		if (!userPermissions.get().contains(permission)) {
			throw new EpiBaseException("Permission " + permission + " is not granted");
		}
	}
}
