/*
 * Initialises a RuntimeEditor with JDK dynamic proxies for IEditorSite and IWorkbenchPage, then
 * fires resource removals through the shared ResourceListenerManager. The page proxy records the
 * arguments of each closeEditor call; the site answers getShell and getPage and returns null for
 * every other method.
 */
package com.zenriza.ui.runtime.editor.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrimex.ui.resource.ResourceListenerManager;
import com.torrimex.ui.resource.ResourcePluginTorrimex;
import com.zenriza.ui.common.resource.IResourceListener;
import com.zenriza.ui.runtime.editor.RuntimeEditor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.Test;

/**
 * RuntimeEditor closes itself when its runtime's resource is removed.
 */
class RuntimeEditorTest {

	@Test
	void editorClosesWhenItsRuntimeIsRemoved() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		List<List<Object>> closed = new ArrayList<>();
		IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchPage.class }, (proxy, method, args) -> {
					// Records each close and reports it done.
					if (method.getName().equals("closeEditor")) {
						closed.add(Arrays.asList(args));
						return true;
					}
					return null;
				});
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorSite.class }, (proxy, method, args) -> method.getName().equals("getShell")
						? shell : method.getName().equals("getPage") ? page : null);
		RuntimeEditor editor = Engines.editor();
		// The input's id is runtime-1, so only that removal concerns this editor.
		editor.init(site, Engines.input(Engines.freePort()));
		ResourceListenerManager manager = ResourcePluginTorrimex.getDefault().getResourceListenerManager();

		// A removal for another runtime must not close the editor.
		manager.fireResourceRemoved(() -> "runtime-2");
		assertEquals(List.of(), closed);
		manager.fireResourceRemoved(() -> "runtime-1");
		// Closed without a save prompt.
		assertEquals(List.of(List.of(editor, false)), closed);

		// What dispose does, which needs the workbench.
		manager.removeResourceListener((IResourceListener) Engines.get(editor, "resourceListener"));
		shell.dispose();
	}
}
