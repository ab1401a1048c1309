/*
 * Stand-in for the Facebook sign-in service: it issues an access token at once, with no login
 * screen, and keeps the permissions asked for with it until the token is signed out.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SignInService {
	private static final Map<String, List<String>> permissionsByToken = new HashMap<String, List<String>>();

	public static synchronized String signIn(List<String> permissions) {
		String token = UUID.randomUUID().toString();
		permissionsByToken.put(token, new ArrayList<String>(permissions));
		return token;
	}

	public static synchronized void signOut(String token) {
		permissionsByToken.remove(token);
	}

	/**
	 * Null for a token that was never issued or was signed out.
	 */
	public static synchronized List<String> permissionsOf(String token) {
		return permissionsByToken.get(token);
	}
}
