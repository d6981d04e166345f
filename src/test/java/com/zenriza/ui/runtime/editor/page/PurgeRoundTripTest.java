/*
 * Runs PurgePage and the PurgeEditor against a local EngineServer whose purges come from
 * engine-data.properties or from a copy in the temp directory with another version or an extra
 * purge. Each test calls start with its data file before anything else, and the teardown stops
 * that server. Purges are read back through the page's private purges list keyed by trigger name;
 * changes go through removeItem, the editor's doSave or EngineRegistry, and refreshPurges re-reads
 * what the server's Quartz scheduler then holds.
 */
package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrimex.app.authorization.AuthManager;
import com.torrimex.quartz.cron.IntervalUnit;
import com.torrimex.quartz.cron.croneditor.PurgeEditor;
import com.zenriza.engine.log.engine.EngineRegistry;
import com.zenriza.quartz.cron.editor.editor.input.PurgeEditorInput;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineServer;

/**
 * The Purge page and the purge editor against the engine stand-in.
 */
class PurgeRoundTripTest {

	/**
	 * The purge editor's fields.
	 */
	private static final String[] FIELDS = { "jobName", "cronExpression", "purgeSize", "purgeUnit" };

	/**
	 * Set by start for each test; the teardown needs engine to be set.
	 */
	private int port;
	private EngineServer engine;
	private PurgePage page;

	@TempDir
	Path dir;

	/**
	 * Tests that only read purges call no refreshPurges, so they rely on the page having listed
	 * the purges when it was built here.
	 */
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
		// toMap throws IllegalStateException on two purges with the same trigger name, even when
		// their groups differ.
		return ((List<PurgePage.Purge>) Engines.get(page, "purges")).stream()
				.collect(Collectors.toMap(PurgePage.Purge::getTriggerName, purge -> purge));
	}

	private void assertDailyPurge() throws Exception {
		assertEquals(List.of("PurgeDaily", "PurgeReports", "PurgeTemp"),
				purges().keySet().stream().sorted().collect(Collectors.toList()));
		PurgePage.Purge daily = purges().get("PurgeDaily");
		assertEquals("Purge daily logs", daily.getJobName());
		assertEquals("0 0 2 * * ?", daily.getCronExpression());
		// The state must read "Normal" whether the runtime gives its name (17.1.16) or the older
		// numeric code, which is why both version tests share this method.
		assertEquals("Normal", daily.getTriggerState());
		assertTrue(daily.getNextExecution().after(new Date()));
		// Each session filter is followed by a space, so the single filter Daily* gives "Daily* ".
		assertEquals("Daily* ", daily.getSessionNames());
		assertEquals("30", daily.getPurgeSize());
		// Checked with contains so the order of the status words is left open.
		assertTrue(daily.getStatus().contains("Error ") && daily.getStatus().contains("Done "));
		// "All" is the text the page shows for an empty status list, as PurgeTest checks.
		assertEquals("All", purges().get("PurgeReports").getStatus());

		PurgePage.Purge interval = purges().get("PurgeTemp");
		assertEquals("DAILY_INTERVAL_TRIGGER", interval.getTriggerType());
		// EngineServer sends the interval as an int; the page must hand it back as a Long.
		assertEquals(Long.valueOf(2), interval.getRepeatInterval());
		assertEquals(IntervalUnit.HOUR, interval.getIntervalUnit());
		// Quartz numbers days as java.util.Calendar does, so 2 to 6 are Monday to Friday.
		assertEquals(Set.of(2, 3, 4, 5, 6), interval.getDayOfWeek());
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
		// EngineServer refuses getTriggerDetails below 17.1.16, so the page has to reach the same
		// values without that call.
		assertDailyPurge();
	}

	/**
	 * Removes the purge as its Remove button does, answering the question with its default button,
	 * the first.
	 */
	private void remove(String purge) throws Exception {
		Display display = Display.getDefault();
		// Queued before removeItem so that it runs once the confirmation spins the event loop; it
		// clicks the default button of every open shell that has one.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getDefaultButton() != null) {
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// Returns after the queued click has answered the question.
		page.removeItem(purges().get(purge));
	}

	/**
	 * The shipped data file with PurgeOld, a purge of the group "Cron Expression".
	 */
	private Path dataWithCronExpressionPurge() throws Exception {
		Path data = dir.resolve("engine-data.properties");
		// The appended keys give PurgeOld no job entry, so loadPurge uses its name as jobName,
		// with empty session and status lists, in the group "Cron Expression".
		Files.writeString(data, Files.readString(Engines.DATA)
				+ "purge.PurgeOld.cron=0 0 1 * * ?\npurge.PurgeOld.group=Cron Expression\n");
		return data;
	}

	@Test
	void removedPurgeIsNoLongerListed() throws Exception {
		start(dataWithCronExpressionPurge());
		page.refreshPurges();
		// removeItem runs with the delete right set in AuthManager's rights property; finally
		// clears it so later tests don't inherit it.
		System.setProperty(AuthManager.RIGHTS_PROPERTY, "RUNTIME_PURGE_SCHEDULE_DELETE");
		try {
			remove("PurgeDaily");
			// PurgeOld lives in "Cron Expression", so its removal must reach that group and not
			// the default Purge group.
			remove("PurgeOld");
		} finally {
			System.clearProperty(AuthManager.RIGHTS_PROPERTY);
		}
		assertEquals(Set.of("PurgeReports", "PurgeTemp"), purges().keySet());
	}

	/**
	 * Selects the purge as its table row does: the details panel is on top and shown, with these
	 * labels' values whole.
	 */
	private void assertDetails(DetailsPart detailsPart, String purge, String panel, Map<String, String> labels)
			throws Exception {
		// Passes a null part, as only the selection is needed here.
		detailsPart.selectionChanged(null, new StructuredSelection(purges().get(purge)));
		IDetailsPage details = detailsPart.getCurrentPage();
		Composite shown = (Composite) Engines.get(details, panel);
		// The panel must be on top of the stack, not just created.
		assertEquals(shown, ((StackLayout) Engines.get(details, "stackLayout")).topControl);
		assertTrue(shown.isVisible(), panel);
		for (Map.Entry<String, String> entry : labels.entrySet()) {
			Label label = (Label) Engines.get(details, entry.getKey());
			assertEquals(entry.getValue(), label.getText());
			// A label is whole when its width is at least its preferred width, so its text isn't
			// clipped.
			assertTrue(label.getSize().x >= label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, entry.getKey());
		}
	}

	@Test
	void detailsPaneShowsTheSelectedPurgeWhole() throws Exception {
		start(Engines.DATA);
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		ManagedForm form = new ManagedForm(shell);
		form.getForm().getBody().setLayout(new FillLayout());
		DetailsPart detailsPart = new DetailsPart(form, form.getForm().getBody(), SWT.NONE);
		page.registerPages(detailsPart);
		// The shell is sized and opened so that layout gives the labels real sizes to compare.
		shell.setSize(800, 600);
		shell.open();

		assertDetails(detailsPart, "PurgeDaily", "cronComposite", Map.of("cronExpr", "0 0 2 * * ?"));
		assertDetails(detailsPart, "PurgeTemp", "dailyComposite", Map.of("startTimeOfDay", "08:00", "endTimeOfDay",
				"18:00", "repeatInterval", "2", "intervalUnit", "HOUR", "dayOfWeek", "[2, 3, 4, 5, 6]"));
		// Coming back to a cron purge after a daily one checks that the stack switches back too.
		assertDetails(detailsPart, "PurgeReports", "cronComposite", Map.of("cronExpr", "0 30 23 ? * SUN"));
		shell.dispose();
	}

	/**
	 * The purge editor on that purge, with a plain preference store, as it needs none of the
	 * workbench's.
	 */
	private PurgeEditor editor(String id, boolean isNew) throws Exception {
		PurgeEditor editor = new PurgeEditor() {
			@Override
			protected IPreferenceStore getAPIPreferenceStore() {
				return new PreferenceStore();
			}
		};
		// Set by reflection instead of init, which would need the workbench.
		Engines.set(editor, "purgeInput", new PurgeEditorInput(id, "127.0.0.1", port, "admin", "secret", id, isNew));
		Engines.set(editor, "isNew", isNew);
		return editor;
	}

	/**
	 * Saves as the editor does, with its fields filled.
	 */
	private void save(String id, boolean isNew, String jobName, String cron) throws Exception {
		PurgeEditor editor = editor(id, isNew);
		Shell shell = new Shell(Display.getDefault());
		// The values go to FIELDS in order: jobName, cronExpression, purgeSize 10, purgeUnit DAY.
		String[] values = { jobName, cron, "10", "DAY" };
		for (int i = 0; i < FIELDS.length; i++) {
			Text text = new Text(shell, SWT.NONE);
			text.setText(values[i]);
			Engines.set(editor, FIELDS[i], text);
		}
		// Marked dirty so doSave has a change to save; the check below expects it cleared.
		Engines.set(editor, "dirty", true);
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		shell.dispose();
	}

	@Test
	void newPurgeSavedByTheEditorIsListed() throws Exception {
		start(Engines.DATA);
		// A new purge takes its trigger name from the id, and isNew makes EngineServer schedule it
		// without merging any earlier job data.
		save("b5e1", true, "Purge archives", "0 15 3 * * ?");
		// The page was built before the save, so it must re-read the engine to list the new purge.
		page.refreshPurges();
		PurgePage.Purge added = purges().get("b5e1");
		assertEquals("Purge archives", added.getJobName());
		assertEquals("0 15 3 * * ?", added.getCronExpression());
		assertTrue(added.getNextExecution().after(new Date()));
	}

	/**
	 * Builds the editor's content as its page does, which loads an existing purge.
	 */
	private Shell open(PurgeEditor editor) throws Exception {
		Shell shell = new Shell(Display.getDefault());
		// Engines.call finds only methods without parameters, so this one, taking an IManagedForm,
		// is looked up here.
		Method createContent = PurgeEditor.class.getDeclaredMethod("createPurgeContent", IManagedForm.class);
		createContent.setAccessible(true);
		createContent.invoke(editor, new ManagedForm(shell));
		return shell;
	}

	@Test
	void existingPurgeOfAnOlderRuntimeOpensInTheEditor() throws Exception {
		// The fields must load from an older runtime that has no trigger groups.
		start(Engines.dataOfVersion(dir, "17.1.9"));
		PurgeEditor editor = editor("PurgeDaily", false);
		Shell shell = open(editor);
		String[] values = { "Purge daily logs", "0 0 2 * * ?", "30", "DAY" };
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(values[i], ((Text) Engines.get(editor, FIELDS[i])).getText());
		}
		shell.dispose();
	}

	@Test
	void purgeOfTheCronExpressionGroupIsEditedInItsGroup() throws Exception {
		start(dataWithCronExpressionPurge());
		PurgeEditor editor = editor("PurgeOld", false);
		Shell shell = open(editor);
		Text cron = (Text) Engines.get(editor, "cronExpression");
		assertEquals("0 0 1 * * ?", cron.getText());
		cron.setText("0 0 5 * * ?");
		editor.doSave(new NullProgressMonitor());
		shell.dispose();
		page.refreshPurges();
		// Still four purges: the save replaced PurgeOld in its own group instead of adding a copy
		// in the Purge group.
		assertEquals(4, ((List<?>) Engines.get(page, "purges")).size());
		assertEquals("0 0 5 * * ?", purges().get("PurgeOld").getCronExpression());
	}

	@Test
	void editedPurgeKeepsItsNameAndFilters() throws Exception {
		start(Engines.DATA);
		save("PurgeDaily", false, "Purge daily logs", "0 0 4 * * ?");
		page.refreshPurges();
		PurgePage.Purge edited = purges().get("PurgeDaily");
		assertEquals("0 0 4 * * ?", edited.getCronExpression());
		// The session filter survives because, when isNew is false, EngineServer.schedule copies
		// the existing job data before applying the new values.
		assertEquals("Daily* ", edited.getSessionNames());
		// The edit replaced the purge rather than adding one.
		assertEquals(3, purges().size());
	}

	@Test
	void refusedCronExpressionSavesNothing() throws Exception {
		start(Engines.DATA);
		// EngineServer builds the CronExpression before scheduling anything, so "every day" fails
		// with ParseException and nothing changes.
		assertThrows(ParseException.class, () -> EngineRegistry.getDefault().scheduleJobTrigger("127.0.0.1", port,
				"admin", "secret", "c0ffee", "Purge", Map.of("jobName", "Bad", "cronExpression", "every day"), true));
		page.refreshPurges();
		assertEquals(3, purges().size());
	}
}
