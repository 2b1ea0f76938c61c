package net.peltevia.client;

import java.io.File;
import java.io.IOException;

import net.peltevia.common.JarUtils;
import net.tcp.client.ClientMessageEvent;
import net.tcp.client.ClientMessageListener;
import net.tcp.client.InterfaceToServer;

public class JarHandler implements ClientMessageListener {

	private volatile boolean done = false;
	private InterfaceToServer client;

	/**
	 * This constructor fills the field <code>client</code> with the given client.
	 * @param client The connection to the server.
	 */
	public JarHandler(InterfaceToServer client) {
		this.client = client;

	}

	/**
	 * Specified in the ClientMessageListener interface.
	 * This method adds the received jar to the classpath and signals the client that it is done with jars.
	 */
	@Override
	public void messageReceived(ClientMessageEvent e) {
		if (e.getMessage().equals("EOJARS")) {
			System.out.println("eojars");
			done = true;
		} else if (e.getMessage() instanceof byte[]) {
			Logger.log("Jar File received; writing to file.");
			try {
				File temp = File.createTempFile("jarfile_", ".jar");

				JarUtils.writeFile((byte[]) e.getMessage(), temp);

				Logger.log("Jar written to file, adding to classpath");

				JarUtils.addToClassPath(temp);

				Logger.log("Jar File added to classpath.");
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * This methods first sends the command JARS to the server, then waits
	 * until the messageReceived method receives the end-signal from the server
	 * (the 'EOJARS' string), and thereafter returns.
	 */
	public void requestJars() {


		client.send("JARS");

		System.out.println(1);
		while (!done) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println(2);
	}
}
