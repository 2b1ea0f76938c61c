package net.peltevia.server;

import java.io.File;
import java.io.IOException;

import net.peltevia.common.JarUtils;
import net.tcp.server.ServerMessageEvent;
import net.tcp.server.ServerMessageListener;

/**
 * Answers a client's "JARS" request by sending the bytes of each configured jar, then "EOJARS".
 */
public class JARHandler implements ServerMessageListener {
	private File jars[];
	private GridServer server;
	public JARHandler(File jars[], GridServer server) {
		this.jars = jars;
		this.server = server;
	}
	
	@Override
	public void messageReceived(ServerMessageEvent e) {
		if (e.getMessage() instanceof String) {
			String message = (String) e.getMessage();
			if (message.equals("JARS")) {
				// With no jars configured, only "EOJARS" is sent.
				if (jars!=null) {
					Log.log("SEND ALL JARS TO CLIENT "+e.getClient().getClientId());
					for (File jar : jars) {
						Log.log("Sending " + jar.getName());
						// A failed jar is logged, and the remaining jars are still sent.
						try {
							e.getClient().send(JarUtils.readFile(jar));
							Log.log(jar.getName() + " sent.");
						} catch (IOException e1) {
							Log.err("Error sending JAR files ("+jar.getName()+", client "+e.getClient().getClientId()+")");
							Log.err(e1);
						}
					}
				}
				
				// Always sent last, marking the end of the jar list even when none were sent.
				try {
					e.getClient().send("EOJARS");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * this method sends a jar file to all clients. Call this whenever you
	 * are adding a new jar file to the classpathlibs your runnables depend on.
	 * Doing it on the fly may be unstable though, use it with care.
	 * @param jar the file to send (.jar included in filename)
	 * @throws IOException 
	 */
	public synchronized void sendJarToAllClients(File jar) throws IOException {
		Log.log("Sending jar "+jar.getName()+" to all clients");
		server.sendToAll(JarUtils.readFile(jar));
	}
}
