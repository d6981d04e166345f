package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrimex.quartz.cron.croneditor.PurgeEditor;
import com.zenriza.engine.log.engine.EngineRegistry;
import com.zenriza.quartz.cron.editor.editor.input.PurgeEditorInput;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineServer;

/**
 * The Purge page and the purge editor against the engine stand-in.
 */
class PurgeRoundTripTest {

	private int port;
	private EngineServer engine;
	private PurgePage page;

	@TempDir
	Path dir;

	private void start(Path data) throws Exception {
		port = Engines.freePort();
		engine = new EngineServer(port, data);
		page = new PurgePage(Engines.editor(), Engines.input(port));
	}

	@AfterEach
	void stop() throws Exception {
		engine.stop();
	}

	@SuppressWarnings("unchecked")
	private Map<String, PurgePage.Purge> purges() throws Exception {
		return ((List<PurgePage.Purge>) Engines.get(page, "purges")).stream()
				.collect(Collectors.toMap(PurgePage.Purge::getTriggerName, purge -> purge));
	}

	private void assertDailyPurge() throws Exception {
		assertEquals(List.of("PurgeDaily", "PurgeReports"), purges().keySet().stream().sorted().collect(Collectors.toList()));
		PurgePage.Purge daily = purges().get("PurgeDaily");
		assertEquals("Purge daily logs", daily.getJobName());
		assertEquals("0 0 2 * * ?", daily.getCronExpression());
		assertEquals("Normal", daily.getTriggerState());
		assertTrue(daily.getNextExecution().after(new Date()));
		assertEquals("Daily* ", daily.getSessionNames());
		assertEquals("30", daily.getPurgeSize());
		assertTrue(daily.getStatus().contains("Error ") && daily.getStatus().contains("Done "));
		assertEquals("All", purges().get("PurgeReports").getStatus());
	}

	@Test
	void purgesOfARuntimeOf17_1_16() throws Exception {
		start(Engines.DATA);
		assertDailyPurge();
	}

	@Test
	void purgesOfAnOlderRuntime() throws Exception {
		// 17.1.9 is older than 17.1.16, whose trigger groups it lacks.
		start(Engines.dataOfVersion(dir, "17.1.9"));
		assertDailyPurge();
	}

	@Test
	void removedPurgeIsNoLongerListed() throws Exception {
		start(Engines.DATA);
		EngineRegistry.getDefault().removeJobTrigger("127.0.0.1", port, "admin", "secret", "PurgeDaily", "Purge");
		page.refreshPurges();
		assertEquals(List.of("PurgeReports"), List.copyOf(purges().keySet()));
	}

	/**
	 * Saves as the editor does, with its fields filled.
	 */
	private void save(String id, boolean isNew, String jobName, String cron) throws Exception {
		PurgeEditor editor = new PurgeEditor() {
			@Override
			protected IPreferenceStore getAPIPreferenceStore() {
				return new PreferenceStore();
			}
		};
		Shell shell = new Shell(Display.getDefault());
		String[] values = { jobName, cron, "10", "DAY" };
		String[] fields = { "jobName", "cronExpression", "purgeSize", "purgeUnit" };
		for (int i = 0; i < fields.length; i++) {
			Text text = new Text(shell, SWT.NONE);
			text.setText(values[i]);
			Engines.set(editor, fields[i], text);
		}
		Engines.set(editor, "purgeInput", new PurgeEditorInput(id, "127.0.0.1", port, "admin", "secret", id, isNew));
		Engines.set(editor, "isNew", isNew);
		Engines.set(editor, "dirty", true);
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		shell.dispose();
	}

	@Test
	void newPurgeSavedByTheEditorIsListed() throws Exception {
		start(Engines.DATA);
		save("b5e1", true, "Purge archives", "0 15 3 * * ?");
		page.refreshPurges();
		PurgePage.Purge added = purges().get("b5e1");
		assertEquals("Purge archives", added.getJobName());
		assertEquals("0 15 3 * * ?", added.getCronExpression());
		assertTrue(added.getNextExecution().after(new Date()));
	}

	@Test
	void editedPurgeKeepsItsNameAndFilters() throws Exception {
		start(Engines.DATA);
		save("PurgeDaily", false, "Purge daily logs", "0 0 4 * * ?");
		page.refreshPurges();
		PurgePage.Purge edited = purges().get("PurgeDaily");
		assertEquals("0 0 4 * * ?", edited.getCronExpression());
		assertEquals("Daily* ", edited.getSessionNames());
		assertEquals(2, purges().size());
	}

	@Test
	void refusedCronExpressionSavesNothing() throws Exception {
		start(Engines.DATA);
		assertThrows(ParseException.class, () -> EngineRegistry.getDefault().scheduleJobTrigger("127.0.0.1", port,
				"admin", "secret", "c0ffee", "Purge", Map.of("jobName", "Bad", "cronExpression", "every day"), true));
		page.refreshPurges();
		assertEquals(2, purges().size());
	}
}
