/*
 * Checks MonitoringEditorPage and VirtualMachineEditorPage against a local EngineServer started
 * per test on a free port, together with a fresh shell. Each test injects the viewer or form the
 * page would otherwise build, calls the private refresh or create method through Engines
 * reflection, and reads back what landed in the viewer input or on the form. The thread tree is
 * walked level by level with child, hosts are keyed by IP, and the Virtual Machine body is read as
 * label/value rows.
 */
package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.ui.common.editor.input.RuntimeEditorInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.engine.EngineServer;

/**
 * The Monitoring and Virtual Machine pages' questions answered by the engine stand-in.
 */
class MonitoringRoundTripTest {

	private int port;
	private EngineServer engine;
	private MonitoringEditorPage page;
	private Shell shell;

	@BeforeEach
	void start() throws Exception {
		port = Engines.freePort();
		engine = new EngineServer(port, Engines.DATA);
		page = new MonitoringEditorPage(Engines.editor(), Engines.input(port));
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void stop() throws Exception {
		shell.dispose();
		engine.stop();
	}

	/**
	 * Returns the first child of parent with that name in the provider's order; orElseThrow fails
	 * the test when there is none.
	 */
	private static MonitoringEditorPage.Level child(ITreeContentProvider tree, Object parent, String name) {
		return Arrays.stream(tree.getChildren(parent)).map(MonitoringEditorPage.Level.class::cast)
				.filter(level -> level.getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void threadTreeShowsTheEngineSessions() throws Exception {
		TreeViewer viewer = new TreeViewer(shell);
		// SessionThreadContentProvider is an inner class, so it is created through this page
		// instance.
		viewer.setContentProvider(page.new SessionThreadContentProvider());
		Engines.set(page, "threadTreeViewer", viewer);
		// The input is read back through the provider, not from rendered tree items.
		Engines.call(page, "refreshThreadTreeInput");

		ITreeContentProvider tree = (ITreeContentProvider) viewer.getContentProvider();
		// toMap throws IllegalStateException if two roots share a session id, so this also checks
		// one root per session.
		Map<String, MonitoringEditorPage.Level> roots = Arrays.stream(tree.getElements(viewer.getInput()))
				.map(MonitoringEditorPage.Level.class::cast)
				.collect(Collectors.toMap(MonitoringEditorPage.Level::getSessionId, level -> level));
		assertEquals("Daily load", roots.get("S1").getName());
		assertEquals("12", ((MonitoringEditorPage.SessionThreadsData) roots.get("S1")).getIteration());
		assertEquals("Monthly report", roots.get("S2").getName());

		MonitoringEditorPage.Level extract = child(tree, roots.get("S1"), "extract");
		// extract is a thread of its own, yet it also has orders below it.
		assertEquals("FileReader", ((MonitoringEditorPage.SessionThreadsData) extract).getShortTechnology());
		MonitoringEditorPage.Level reader = child(tree, child(tree, extract, "orders"), "reader");
		assertEquals("00:00:51", ((MonitoringEditorPage.SessionThreadsData) reader).getConsumedCpuTime());
		MonitoringEditorPage.Level load = child(tree, roots.get("S1"), "load");
		// load is only a path level with no thread behind it.
		assertFalse(load instanceof MonitoringEditorPage.SessionThreadsData);
		assertEquals("JdbcWriter", ((MonitoringEditorPage.SessionThreadsData) child(tree, load, "warehouse")).getShortTechnology());
	}

	@Test
	void hostTableListsTheClientsOfTheLastHour() throws Exception {
		TableViewer viewer = new TableViewer(shell);
		viewer.setContentProvider(new ArrayContentProvider());
		// The page fills this viewer's input with a List, which ArrayContentProvider can show.
		Engines.set(page, "hostTableViewer", viewer);
		Engines.call(page, "refreshHostTableInput");

		Map<String, MonitoringEditorPage.HostData> hosts = ((List<?>) viewer.getInput()).stream()
				.map(MonitoringEditorPage.HostData.class::cast)
				.collect(Collectors.toMap(MonitoringEditorPage.HostData::getIp, host -> host));
		// This test's own calls, a client of the data file 12 minutes ago; not the one of 90 minutes.
		assertEquals(List.of("127.0.0.1", "127.0.0.2"), hosts.keySet().stream().sorted().collect(Collectors.toList()));
		// The name is the one this JVM resolves for the loopback IP, as EngineServer answers
		// getInetAddress with InetAddress.getByName.
		assertEquals("localhost", hosts.get("127.0.0.1").getName());
		// Only the time's shape is checked, as the access time moves with each run.
		assertTrue(hosts.get("127.0.0.2").getLastAcces().matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	/**
	 * The label and value of each row of the Virtual Machine page's body, built on a form in the
	 * shell.
	 */
	private Map<String, String> virtualMachineRows(RuntimeEditorInput input) throws Exception {
		VirtualMachineEditorPage vmPage = new VirtualMachineEditorPage(Engines.editor(), input);
		ManagedForm form = new ManagedForm(shell);
		form.getForm().getBody().setLayout(new TableWrapLayout());
		// createBodySection works on these private fields, so both are set from this ManagedForm
		// before it is called.
		Engines.set(vmPage, "form", form.getForm());
		Engines.set(vmPage, "toolkit", form.getToolkit());
		Engines.call(vmPage, "createBodySection");
		Map<String, String> rows = new HashMap<>();
		// Each child of the body is taken to be a Section whose client holds label and value cells
		// one after the other.
		for (Control section : form.getForm().getBody().getChildren()) {
			Control[] cells = ((Composite) ((Section) section).getClient()).getChildren();
			// Cells are read in pairs: a Text at an even index is a label and the next cell its
			// value; a pair not starting with a Text is skipped.
			for (int i = 0; i < cells.length; i += 2) {
				if (cells[i] instanceof Text) {
					rows.put(((Text) cells[i]).getText(), ((Text) cells[i + 1]).getText());
				}
			}
		}
		return rows;
	}

	@Test
	void virtualMachinePageShowsTheEngineSummary() throws Exception {
		Map<String, String> rows = virtualMachineRows(Engines.input(port));
		// Every label of the page: 28 rows, "Total compile time" in two of them.
		assertEquals(27, rows.size());
		// EngineServer runs in this JVM and reads its own OperatingSystemMXBean, so the count must
		// equal this runtime's.
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), rows.get("Number of processors"));
		// With nothing listening on the port the page builds no rows at all.
		assertEquals(Map.of(), virtualMachineRows(Engines.input(Engines.freePort())));
	}

	@Test
	void noEngineWhenNothingAnswersOnThePort() throws Exception {
		assertNull(Engines.input(Engines.freePort()).getEngine());
	}
}
