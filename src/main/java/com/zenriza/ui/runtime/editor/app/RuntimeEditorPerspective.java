/*
 * RuntimeEditorApplication's advisor names this factory by ID for its first window; the layout
 * adds no views and only shows the editor area.
 */
package com.zenriza.ui.runtime.editor.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The application's only perspective: the editor area alone.
 */
public class RuntimeEditorPerspective implements IPerspectiveFactory {

	public static final String ID = "com.zenriza.ui.runtime.editor.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
	}
}
