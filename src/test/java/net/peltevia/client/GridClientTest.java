/*
 * Runs a grid server in the test JVM against a client in its own process. compileJar builds a
 * runnable into a jar at test time, so its class exists only there and the client must get it from
 * the server; load instantiates it here to hand to the server. The tests check the order of lock
 * events, database writes and client logs, late delivery of a jar, and that the server stops when
 * its client dies mid-run.
 */
package net.peltevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.peltevia.common.ClientsideRunnable;
import net.peltevia.common.GridRunnable;
import net.peltevia.gui.status.LogTextPane;
import net.peltevia.server.DB;
import net.peltevia.server.GridServer;
import net.peltevia.server.IOLockListener;
import net.peltevia.server.Log;
import net.tcp.server.InterfaceToClient;

public class GridClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a runnable whose class lies only in the jar that the server sends to its clients */
	private static final String JOB = "package jarjob;\n"
			+ "public class NAME extends net.peltevia.common.ClientsideRunnable {\n"
			+ "  public NAME() { super(\"jar job\"); }\n"
			+ "  public void run() {\n"
			+ "    getClient().runWithIOLock(new Runnable() { public void run() { getClient().log(\"jar job holds its lock\"); } });\n"
			+ "    try { getClient().getDBHandler().insertStringValue(\"jar_job\", \"ran\"); } catch (java.sql.SQLException e) { throw new RuntimeException(e); }\n"
			+ "    try { getClient().getDBHandler().insertIntValue(\"jar_job\", 1); } catch (java.sql.SQLException e) { getClient().log(\"refused: \" + e.getMessage()); }\n"
			+ "  }\n" + "}\n";

	@Test(timeout = 120000)
	public void clientRunsARunnableFromTheServersJarWithLockDatabaseAndLog() throws Exception {
		File jar = compileJar("JarJob");
		// Synchronized because lock and log callbacks arrive while the test thread is blocked in
		// executeAndWait, hence on other threads.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		int port = ClientProcess.freePort();
		GridServer server = new GridServer(port, new File[] { jar });
		// Clears stored options so that jar_job afterwards holds only what this run's job
		// inserted.
		DB.deleteAllOptions();
		server.getIoLockHandler().addListener(new IOLockListener() {
			public void lockRequested(String lockID, InterfaceToClient client) {
				seen.add("requested");
			}

			public void lockGranted(String lockID, InterfaceToClient client) {
				seen.add("granted");
			}

			public void lockRevoked(String lockID, InterfaceToClient client) {
				seen.add("revoked");
			}
		});
		// Only messages beginning with 'jar job' or 'refused' are recorded, so other client
		// logging cannot break the expected sequence.
		new LogTextPane(server) {
			public void clientLog(Log.LogEvent e) {
				if (e.getMessage().startsWith("jar job") || e.getMessage().startsWith("refused"))
					seen.add(e.getMessage());
			}
		};
		server.start();
		Process client = ClientProcess.start(port, tmp.newFile());
		try {
			GridRunnable job = load(jar, "JarJob");
			server.executeAndWait(job);

			assertTrue(job.isDone());
			assertArrayEquals(new String[] { "ran" }, DB.getStringValues("jar_job"));
			// The job logs inside its I/O lock, so its line falls between grant and revoke; its
			// second insert puts an integer under a key that already holds text, and the job logs
			// the refusal instead of failing.
			assertEquals(List.of("requested", "granted", "jar job holds its lock", "revoked",
					"refused: GridFramework: Same key => same type (need integer, found text)"), seen);
		} finally {
			server.shutdown();
			client.destroy();
		}
	}

	/** a jar sent to the connected clients serves the runnables that arrive after it */
	@Test(timeout = 120000)
	public void aJarSentLaterReachesTheConnectedClients() throws Exception {
		File jar = compileJar("LateJob");
		int port = ClientProcess.freePort();
		GridServer server = new GridServer(port, new File[0]);
		DB.deleteAllOptions();
		server.start();
		Process client = ClientProcess.start(port, tmp.newFile());
		try {
			// sendJarToAllClients reaches clients already connected, so the client must be there
			// before the jar is sent.
			while (server.getClients().isEmpty())
				Thread.sleep(50);
			server.getJarHandler().sendJarToAllClients(jar);
			server.executeAndWait(load(jar, "LateJob"));
			assertArrayEquals(new String[] { "ran" }, DB.getStringValues("jar_job"));
		} finally {
			server.shutdown();
			client.destroy();
		}
	}

	/** a client that ends while it runs a runnable takes the server down with it */
	@Test(timeout = 120000)
	public void serverQuitsWhenAClientDiesInTheMiddleOfARunnable() throws Exception {
		int port = ClientProcess.freePort();
		GridServer server = new GridServer(port, new File[0]);
		server.start();
		Process client = ClientProcess.start(port, tmp.newFile());
		// Sleeper is on the classpath the client process shares, so no jar is needed; it keeps the
		// client busy for a minute.
		server.execute(new Sleeper());
		// Waits until the client has actually been given the runnable before killing it.
		while (server.getClients().isEmpty() || server.getRunnableForClient(server.getClients().iterator().next()) == null)
			Thread.sleep(50);
		client.destroy();
		client.waitFor();
		// Up to 100 attempts 50 ms apart; a refused connection means the server stopped listening
		// and the test passes, while each accepted socket is closed again.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				Thread.sleep(50);
			} catch (ConnectException e) {
				return;
			}
		}
		fail("the server still accepts connections");
	}

	public static class Sleeper extends ClientsideRunnable {
		public Sleeper() {
			super("sleeper");
		}

		public void run() {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}
	}

	private static GridRunnable load(File jar, String name) throws Exception {
		// A fresh class loader on the jar, since the job class is not on the test classpath.
		return (GridRunnable) new URLClassLoader(new URL[] { jar.toURI().toURL() }).loadClass("jarjob." + name).getDeclaredConstructor().newInstance();
	}

	private File compileJar(String name) throws Exception {
		// TemporaryFolder refuses a name used twice, so each test can call this only once.
		File src = new File(tmp.newFolder("jarjob"), name + ".java");
		Files.writeString(src.toPath(), JOB.replace("NAME", name));
		File classes = tmp.newFolder("classes");
		// Compiles against the test classpath; a result of 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), src.getPath()));
		File jar = tmp.newFile("job.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Every class file is packed, the anonymous Runnable's included, under the package
			// path jarjob/.
			for (File c : new File(classes, "jarjob").listFiles()) {
				out.putNextEntry(new JarEntry("jarjob/" + c.getName()));
				out.write(Files.readAllBytes(c.toPath()));
			}
		}
		return jar;
	}
}
