/*
 * Checks AuthManager.isAuthorized against the rights system property, first with the property
 * unset and then with a comma list padded by spaces, whose names the split must still match.
 */
package com.torrimex.app.authorization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The user's rights as given at start decide which pages and buttons the editor offers.
 */
class AuthManagerTest {

	@AfterEach
	void clear() {
		// Cleared after each test, since a system property lasts for the whole JVM and would carry
		// over into other tests.
		System.clearProperty(AuthManager.RIGHTS_PROPERTY);
	}

	@Test
	void onlyTheRightsGivenAtStartAreHeld() {
		assertFalse(AuthManager.isAuthorized(Action.RUNTIME_HOST_ACCESS));

		System.setProperty(AuthManager.RIGHTS_PROPERTY, " RUNTIME_HOST_ACCESS , RUNTIME_PURGE_SCHEDULE_ACCESS");
		assertTrue(AuthManager.isAuthorized(Action.RUNTIME_HOST_ACCESS));
		assertTrue(AuthManager.isAuthorized(Action.RUNTIME_PURGE_SCHEDULE_ACCESS));
		assertFalse(AuthManager.isAuthorized(Action.RUNTIME_PURGE_SCHEDULE_DELETE));
		assertFalse(AuthManager.isAuthorized(Action.RUNTIME_COMMAND_EXECUTE));
	}
}
