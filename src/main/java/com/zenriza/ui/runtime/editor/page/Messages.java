/*
 * Binds each public static String field to the entry with the same key in the named resource
 * bundle when the class loads. The fields then hold the localized texts.
 */
package com.zenriza.ui.runtime.editor.page;

import org.eclipse.osgi.util.NLS;

/**
 * Class Messages. 
 * 
 * Messages for internationalization.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.ui.runtime.editor.page.messages";
	public static String PurgePage_0;
	public static String PurgePage_1;
	public static String PurgePage_2;
	public static String PurgePage_5;
	public static String PurgePage_8;
	public static String PurgePage_9;
	public static String PurgePage_10;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor prevents instances, so the texts are read only through the static
	 * fields.
	 */
	private Messages() {
	}
}
