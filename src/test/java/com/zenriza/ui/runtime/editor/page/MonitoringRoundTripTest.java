package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.common.IEngineServerAPIV1_2;
import com.zenriza.engine.core.common.FunctionType;
import com.zenriza.engine.core.common.ParameterType;
import com.zenriza.engine.log.engine.EngineRegistry;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineServer;

/**
 * The Monitoring and Virtual Machine pages' questions, and TestEditorPage's, answered by the
 * engine stand-in.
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

	private static MonitoringEditorPage.Level child(ITreeContentProvider tree, Object parent, String name) {
		return Arrays.stream(tree.getChildren(parent)).map(MonitoringEditorPage.Level.class::cast)
				.filter(level -> level.getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void threadTreeShowsTheEngineSessions() throws Exception {
		TreeViewer viewer = new TreeViewer(shell);
		viewer.setContentProvider(page.new SessionThreadContentProvider());
		Engines.set(page, "threadTreeViewer", viewer);
		Engines.call(page, "refreshThreadTreeInput");

		ITreeContentProvider tree = (ITreeContentProvider) viewer.getContentProvider();
		Map<String, MonitoringEditorPage.Level> roots = Arrays.stream(tree.getElements(viewer.getInput()))
				.map(MonitoringEditorPage.Level.class::cast)
				.collect(Collectors.toMap(MonitoringEditorPage.Level::getSessionId, level -> level));
		assertEquals("Daily load", roots.get("S1").getName());
		assertEquals("12", ((MonitoringEditorPage.SessionThreadsData) roots.get("S1")).getIteration());
		assertEquals("Monthly report", roots.get("S2").getName());

		MonitoringEditorPage.Level extract = child(tree, roots.get("S1"), "extract");
		assertEquals("FileReader", ((MonitoringEditorPage.SessionThreadsData) extract).getShortTechnology());
		MonitoringEditorPage.Level reader = child(tree, child(tree, extract, "orders"), "reader");
		assertEquals("00:00:51", ((MonitoringEditorPage.SessionThreadsData) reader).getConsumedCpuTime());
		MonitoringEditorPage.Level load = child(tree, roots.get("S1"), "load");
		assertFalse(load instanceof MonitoringEditorPage.SessionThreadsData);
		assertEquals("JdbcWriter", ((MonitoringEditorPage.SessionThreadsData) child(tree, load, "warehouse")).getShortTechnology());
	}

	@Test
	void hostTableListsTheClientsOfTheLastHour() throws Exception {
		TableViewer viewer = new TableViewer(shell);
		viewer.setContentProvider(new ArrayContentProvider());
		Engines.set(page, "hostTableViewer", viewer);
		Engines.call(page, "refreshHostTableInput");

		Map<String, MonitoringEditorPage.HostData> hosts = ((List<?>) viewer.getInput()).stream()
				.map(MonitoringEditorPage.HostData.class::cast)
				.collect(Collectors.toMap(MonitoringEditorPage.HostData::getIp, host -> host));
		// This test's own calls, a client of the data file 12 minutes ago; not the one of 90 minutes.
		assertEquals(List.of("127.0.0.1", "127.0.0.2"), hosts.keySet().stream().sorted().collect(Collectors.toList()));
		assertEquals("localhost", hosts.get("127.0.0.1").getName());
		assertTrue(hosts.get("127.0.0.2").getLastAcces().matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void virtualMachineSummaryHoldsEveryLabelOfThePage() {
		Map<String, Object> question = new HashMap<>();
		question.put(FunctionType.getMonitoringSummary.name(), null);
		Map<?, ?> summary = (Map<?, ?>) Engines.input(port).getEngine().get(question)
				.get(FunctionType.getMonitoringSummary.name());
		for (String label : new String[] { "Virtual Machine", "Uptime", "Vendor", "Process CPU Time", "Name",
				"JIT Compiler", "Total compile time", "Live threads", "Total threads started", "Peak",
				"Daemon threads", "Total classes loaded", "Current classes loaded", "Current heap size",
				"Committed memory", "Maximum heap size", "Pending finalization", "Garbage collector 1",
				"Garbage collector 2", "Operating system", "Committed virtual memory", "Architecture",
				"Total physical memory", "Number of processors", "Free physical memory", "Free swap space",
				"Total swap space", "VM arguments", "Class path", "Library path", "Boot class path" }) {
			assertTrue(summary.get(label) instanceof String, label);
		}
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), summary.get("Number of processors"));
	}

	private Boolean ask(IEngineServerAPIV1_2 server, FunctionType function, Map<String, String> parameters)
			throws Exception {
		Map<String, Object> question = new HashMap<>();
		question.put(function.name(), parameters);
		return (Boolean) server.get(question).get(function.name());
	}

	@Test
	void pingAndDirectoryAsTestEditorPageAsksThem(@TempDir Path dir) throws Exception {
		IEngineServerAPIV1_2 server = EngineRegistry.getDefault().getEngine("127.0.0.1", port, "admin", "secret");
		String ip = ParameterType.ip.name();
		String portName = ParameterType.port.name();
		assertTrue(ask(server, FunctionType.ping, Map.of(ip, "127.0.0.1", portName, String.valueOf(port))));
		assertFalse(ask(server, FunctionType.ping, Map.of(ip, "127.0.0.1", portName, String.valueOf(Engines.freePort()))));
		assertTrue(ask(server, FunctionType.doesDirectoryExist, Map.of(ParameterType.path.name(), dir.toString())));
		assertFalse(ask(server, FunctionType.doesDirectoryExist,
				Map.of(ParameterType.path.name(), dir.resolve("missing").toString())));
	}

	@Test
	void noEngineWhenNothingAnswersOnThePort() throws Exception {
		assertNull(Engines.input(Engines.freePort()).getEngine());
	}
}
