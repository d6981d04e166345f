package com.zenriza.ui.runtime.editor.page;

import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.runtime.editor.RuntimeEditor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * Test helpers: the engine stand-in on a free loopback port, a runtime input for it, a
 * RuntimeEditor that runs outside the workbench, and access to the pages' private members.
 */
final class Engines {

	static final Path DATA = Paths.get("stubs/engine/engine-data.properties");

	static {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// What OSGi tells the platform in the workbench; the forms' sections ask for it.
		System.setProperty("osgi.os", "linux");
	}

	private Engines() {
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The shipped data file with another runtime version.
	 */
	static Path dataOfVersion(Path dir, String version) throws IOException {
		Path data = dir.resolve("engine-data.properties");
		Files.writeString(data, Files.readString(DATA).replace("version=17.1.16", "version=" + version));
		return data;
	}

	static RuntimeEditorInput input(int port) {
		return new RuntimeEditorInput("runtime-1", "Runtime 1", "127.0.0.1", port, "admin", "secret");
	}

	/**
	 * The editor with a plain preference store, as it needs none of the workbench's.
	 */
	static RuntimeEditor editor() {
		return new RuntimeEditor() {
			@Override
			protected IPreferenceStore getAPIPreferenceStore() {
				return new PreferenceStore();
			}
		};
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// declared higher up
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name) throws ReflectiveOperationException {
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		field(target, name).set(target, value);
	}

	static void call(Object target, String name) throws ReflectiveOperationException {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(target);
	}
}
