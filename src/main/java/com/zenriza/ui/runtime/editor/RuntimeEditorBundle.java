package com.zenriza.ui.runtime.editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of this bundle; it also gives the images of its icons folder.
 */
public class RuntimeEditorBundle extends AbstractUIPlugin {

	private static RuntimeEditorBundle plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static RuntimeEditorBundle getDefault() {
		return plugin;
	}

	/**
	 * The image of the file of that name in the icons folder, loaded once and disposed with the
	 * bundle's image registry.
	 */
	public Image getImage(String name) {
		ImageRegistry registry = getImageRegistry();
		if (registry.getDescriptor(name) == null) {
			registry.put(name, ImageDescriptor.createFromURL(getBundle().getEntry("icons/" + name)));
		}
		return registry.get(name);
	}
}
