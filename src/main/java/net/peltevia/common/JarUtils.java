package net.peltevia.common;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * Reading, writing and loading the jar files that the server sends to its clients.
 */
public class JarUtils {

	public static byte[] readFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static void writeFile(byte[] data, File f) throws IOException {
		Files.write(f.toPath(), data);
	}

	/**
	 * Makes the classes of the jar loadable through the current thread's context class loader,
	 * which the client's connection resolves received objects with.
	 */
	public static void addToClassPath(File jar) throws IOException {
		Thread t = Thread.currentThread();
		t.setContextClassLoader(new URLClassLoader(new URL[] { jar.toURI().toURL() }, t.getContextClassLoader()));
	}
}
