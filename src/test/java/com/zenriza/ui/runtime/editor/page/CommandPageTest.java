/*
 * Runs CommandPage against a local EngineServer on a free loopback port, with a fresh server, page
 * and SWT shell per test that the teardown disposes and stops. The run helper drives the page
 * through its private text, executeCommand and resultText members by Engines reflection, so the
 * history test first installs real Text widgets on the shell.
 */
package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.engine.EngineServer;

/**
 * The Command page against the engine stand-in: completion from "help", commands run and
 * recorded, disabled commands refused.
 */
class CommandPageTest {

	private EngineServer engine;
	private CommandPage page;
	private Shell shell;

	@BeforeEach
	void start() throws Exception {
		int port = Engines.freePort();
		engine = new EngineServer(port, Engines.DATA);
		page = new CommandPage(Engines.editor(), Engines.input(port));
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void stop() throws Exception {
		shell.dispose();
		engine.stop();
	}

	@Test
	void proposalsAreTheCommandsOfHelp() throws Exception {
		// The expected names are the first word of each command line of EngineServer's HELP text,
		// in the same order; "threads <sessionId>" gives "threads".
		assertArrayEquals(new String[] { "help", "version", "sessions", "threads", "purges", "clients" },
				(String[]) Engines.get(page, "defaultProposals"));
	}

	private String run(String command) throws Exception {
		Text text = (Text) Engines.get(page, "text");
		text.setText(command);
		Engines.call(page, "executeCommand");
		return ((Text) Engines.get(page, "resultText")).getText();
	}

	@Test
	void commandsRunAndAreKeptInTheHistory() throws Exception {
		// run reads and writes these private widgets, so they must exist before the first command;
		// SWT.MULTI lets the result keep its several lines.
		Engines.set(page, "text", new Text(shell, SWT.NONE));
		Engines.set(page, "resultText", new Text(shell, SWT.MULTI));

		// EngineServer formats each session as id, name, "iteration" and thread count,
		// tab-separated.
		assertTrue(run("sessions").contains("S1\tDaily load\titeration 12\t3 threads"));
		// The input field is expected to be cleared after each run.
		assertEquals("", ((Text) Engines.get(page, "text")).getText());
		assertTrue(run("threads S2").contains("report/pdf\torg.example.tech.PdfWriter"));
		// EngineServer gives this text only when the first word is in the disableCommands list
		// sent with the command, so the page must send exit there.
		assertEquals("Command 'exit' is not allowed on this runtime.", run("exit now"));
		assertTrue(run("frobnicate").startsWith("Unknown command 'frobnicate'"));
		// Refused and unknown commands are recorded too, in the order they ran.
		assertEquals(List.of("sessions", "threads S2", "exit now", "frobnicate"), Engines.get(page, "executedCommands"));
	}
}
