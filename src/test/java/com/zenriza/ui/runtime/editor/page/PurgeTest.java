/*
 * Unit-tests how PurgePage.Purge turns an engine detail map into display values, with no engine:
 * the page is built on a free port where nothing listens. Each purge helper builds a map with
 * triggerName P1 and one other key, so every test checks one field's rule, including what a
 * missing key gives.
 */
package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules by which PurgePage reads a purge from the engine's detail map.
 */
class PurgeTest {

	private final PurgePage page;

	PurgeTest() throws Exception {
		// Nothing answers on that port: the page starts with no purge.
		page = new PurgePage(Engines.editor(), Engines.input(Engines.freePort()));
	}

	/**
	 * Purge is an inner class, so it is created through this page.
	 */
	private PurgePage.Purge purge(String key, Object value) {
		Map<String, Object> details = new HashMap<>();
		details.put("triggerName", "P1");
		details.put(key, value);
		return page.new Purge(details);
	}

	/**
	 * One session filter entry, in the shape EngineServer stores under purgeSessionName.
	 */
	private static HashMap<String, Object> filter(String filter) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("filter", filter);
		return map;
	}

	@Test
	void triggerStateIsReadByNameOrByCode() {
		// A state is read by name whatever its case, or as the older runtimes' code: 1 paused, -1
		// none, 4 blocked.
		assertEquals("Paused", purge("triggerState", "paused").getTriggerState());
		assertEquals("Paused", purge("triggerState", 1).getTriggerState());
		assertEquals("None", purge("triggerState", -1).getTriggerState());
		assertEquals("Blocked", purge("triggerState", 4).getTriggerState());
	}

	@Test
	void unknownTriggerState() {
		// An unknown name or an out-of-range code gives null, while a missing triggerState gives
		// "Unknown".
		assertNull(purge("triggerState", "sleeping").getTriggerState());
		assertNull(purge("triggerState", 5).getTriggerState());
		assertEquals("Unknown", purge("jobName", "J").getTriggerState());
	}

	@Test
	void statusListCodesGiveTheirLiterals() {
		Map<String, Object> codes = new LinkedHashMap<>();
		codes.put("a", -4);
		codes.put("b", -2);
		codes.put("c", 7);
		codes.put("d", -1);
		codes.put("e", 1);
		Map<String, Map<String, Object>> parameters = new HashMap<>();
		parameters.put("purgeStatusList", codes);
		// The LinkedHashMap fixes the order; these five codes give the four words, each followed
		// by a space.
		assertEquals("Dead Killed Error Done ", purge("mapParameters", parameters).getStatus());

		parameters.put("purgeStatusList", new HashMap<>());
		// An empty status list gives "All".
		assertEquals("All", purge("mapParameters", parameters).getStatus());
	}

	@Test
	void sessionFiltersWithAndWithoutPurgeSessionName() {
		Map<String, Object> sessions = new LinkedHashMap<>();
		sessions.put("0", filter("Daily*"));
		sessions.put("1", filter("Weekly*"));
		Map<String, Map<String, Object>> parameters = new LinkedHashMap<>();
		parameters.put("purgeSessionName", sessions);
		parameters.put("other", filter("Ignored*"));
		// With purgeSessionName present only its filters count, so "other" is left out.
		assertEquals("Daily* Weekly* ", purge("mapParameters", parameters).getSessionNames());

		// Without purgeSessionName, every parameter map holding a filter gives one.
		parameters = new LinkedHashMap<>();
		parameters.put("first", filter("Monthly*"));
		// purgeStatusList has no "filter" key, so it adds nothing.
		parameters.put("purgeStatusList", new HashMap<>(Map.of("0", 1)));
		parameters.put("second", filter("Load*"));
		assertEquals("Monthly* Load* ", purge("mapParameters", parameters).getSessionNames());
	}

	@Test
	void repeatIntervalTakesIntegerAndLong() {
		assertEquals(Long.valueOf(5), purge("repeatInterval", 5).getRepeatInterval());
		// A value beyond the int range keeps its full value.
		assertEquals(Long.valueOf(7_000_000_000L), purge("repeatInterval", 7_000_000_000L).getRepeatInterval());
	}

	@Test
	void missingTriggerTypeIsCron() {
		// A map without triggerType counts as a cron trigger.
		assertEquals("CRON_TRIGGER", purge("jobName", "J").getTriggerType());
		assertEquals("DAILY_INTERVAL_TRIGGER", purge("triggerType", "DAILY_INTERVAL_TRIGGER").getTriggerType());
	}
}
