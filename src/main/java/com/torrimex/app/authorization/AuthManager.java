package com.torrimex.app.authorization;

import java.util.Arrays;

/**
 * Answers whether the signed-in user holds a right. Signing in is not part of this plug-in: the
 * user's rights are given at start, as Action names separated by commas in the system property
 * {@value #RIGHTS_PROPERTY}. Without that setting the user holds no right.
 */
public final class AuthManager {

	public static final String RIGHTS_PROPERTY = "com.torrimex.app.authorization.rights";

	private AuthManager() {
	}

	public static boolean isAuthorized(Action action) {
		String rights = System.getProperty(RIGHTS_PROPERTY, "");
		return Arrays.asList(rights.trim().split("\\s*,\\s*")).contains(action.name());
	}
}
