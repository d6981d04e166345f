/*
 * start creates the display, runs the workbench with RuntimeWorkbenchAdvisor until it closes, and
 * maps a restart request to EXIT_RESTART. stop closes the workbench through the display from
 * another thread. The advisor picks RuntimeEditorPerspective for the first window and, once
 * startup is done, opens RuntimeEditor on an input built from system properties.
 */
package com.zenriza.ui.runtime.editor.app;

import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.runtime.editor.RuntimeEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Runs the workbench and opens RuntimeEditor on the runtime given at start by the system
 * properties runtime.name, runtime.host, runtime.port, runtime.user and runtime.password; by
 * default, the engine on port 1099 of this machine.
 */
public class RuntimeEditorApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new RuntimeWorkbenchAdvisor());
			// createAndRunWorkbench blocks until the workbench closes; only RETURN_RESTART
			// restarts, and every other code ends with EXIT_OK.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// In finally, so the display is disposed even when the workbench throws.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the UI thread and waits. The dispose check covers a display
		// that is already gone when the runnable runs.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}

	static class RuntimeWorkbenchAdvisor extends WorkbenchAdvisor {

		private final Logger logger = LogManager.getLogger(getClass());

		@Override
		public String getInitialWindowPerspectiveId() {
			return RuntimeEditorPerspective.ID;
		}

		@Override
		public void postStartup() {
			String name = System.getProperty("runtime.name", "Runtime");
			// Integer.getInteger falls back to 1099 both when runtime.port is unset and when it is
			// not a number.
			RuntimeEditorInput input = new RuntimeEditorInput(name, name, System.getProperty("runtime.host", "localhost"),
					Integer.getInteger("runtime.port", 1099), System.getProperty("runtime.user", ""),
					System.getProperty("runtime.password", ""));
			try {
				getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input,
						RuntimeEditor.class.getName());
			} catch (PartInitException e) {
				logger.warn("unexpected", e);
			}
		}
	}
}
