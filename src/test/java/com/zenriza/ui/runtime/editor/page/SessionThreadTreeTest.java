/*
 * Feeds hand-made SessionThreadsData rows into a SessionThreadContentProvider with no engine, and
 * checks the tree it builds. Rows with a null path are session lines and become roots, rows with a
 * path hang under a level for each path segment, and a session with no session line still gets a
 * root.
 */
package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Monitoring page's thread tree: sessions as roots, and each thread under the levels of its
 * path.
 */
class SessionThreadTreeTest {

	/**
	 * A null input is enough, as only the page's inner classes are used.
	 */
	private final MonitoringEditorPage page = new MonitoringEditorPage(Engines.editor(), null);
	private final MonitoringEditorPage.SessionThreadContentProvider provider = page.new SessionThreadContentProvider();

	/**
	 * Fails unless there is exactly one element, then returns it.
	 */
	private MonitoringEditorPage.Level only(Object[] elements) {
		assertEquals(1, elements.length);
		return (MonitoringEditorPage.Level) elements[0];
	}

	@Test
	void threadsHangUnderTheirSessionThroughPlaceholderLevels() {
		// S1's thread comes before S1's session line, so the tree must not depend on row order.
		List<MonitoringEditorPage.SessionThreadsData> threads = List.of(
				page.new SessionThreadsData("S1", "Daily load", "12", "S1/extract/orders/reader", "org.example.CsvReader", "51"),
				page.new SessionThreadsData("S2", "Report", "3", null, null, "37"),
				page.new SessionThreadsData("S1", "Daily load", "12", null, null, "102"),
				// S3's own line is missing: its root is a placeholder.
				page.new SessionThreadsData("S3", "Nightly", "1", "S3/load", "org.example.Loader", "9"));
		// The rows reach the provider through inputChanged, before getElements, as from a viewer.
		provider.inputChanged(null, null, threads);

		Object[] roots = provider.getElements(threads);
		// Sorted by session id, as the roots' order is not asserted.
		Arrays.sort(roots, Comparator.comparing(root -> ((MonitoringEditorPage.Level) root).getSessionId()));
		assertEquals(3, roots.length);
		MonitoringEditorPage.SessionThreadsData daily = (MonitoringEditorPage.SessionThreadsData) roots[0];
		assertTrue(daily.isRoot());
		assertEquals("Daily load", daily.getName());
		// The root carries the session line's CPU time, 102, although the thread row came first.
		assertEquals("102", daily.getConsumedCpuTime());
		// S2 has only its session line, so no children.
		assertFalse(provider.hasChildren(roots[1]));

		MonitoringEditorPage.Level extract = only(provider.getChildren(daily));
		assertFalse(extract instanceof MonitoringEditorPage.SessionThreadsData);
		assertEquals("extract", extract.getName());
		MonitoringEditorPage.Level orders = only(provider.getChildren(extract));
		// The path grows by one segment per level: S1, S1/extract, S1/extract/orders.
		assertEquals("S1/extract/orders", orders.getPath());
		MonitoringEditorPage.Level reader = only(provider.getChildren(orders));
		assertEquals("reader", reader.getName());
		assertFalse(reader.isRoot());
		// The short technology is the class name without its package: org.example.CsvReader gives
		// CsvReader.
		assertEquals("CsvReader", assertInstanceOf(MonitoringEditorPage.SessionThreadsData.class, reader).getShortTechnology());
		assertFalse(provider.hasChildren(reader));
		// A session line has no technology, so it gives null.
		assertNull(daily.getShortTechnology());

		MonitoringEditorPage.Level nightly = (MonitoringEditorPage.Level) roots[2];
		assertTrue(nightly.isRoot());
		// S3's placeholder root takes the session name Nightly from its thread row.
		assertEquals("Nightly", nightly.getName());
		assertEquals("load", only(provider.getChildren(nightly)).getName());
	}
}
