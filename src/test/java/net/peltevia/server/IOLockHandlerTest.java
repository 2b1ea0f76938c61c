/*
 * Drives the lock handler with request and discard messages from fake clients and with
 * disconnects, checking which client is granted which lock and when, and which locks are revoked.
 */
package net.peltevia.server;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.tcp.server.InterfaceToClient;
import net.tcp.server.ServerMessageEvent;

public class IOLockHandlerTest {

	/** records the locks granted to it */
	private static class Client implements InterfaceToClient {
		List<String> granted = new ArrayList<String>();

		public int getClientId() {
			return 0;
		}

		public void send(Serializable message) {
			// Records each message in list form, as in [GRANT_LOCK, x].
			granted.add(Arrays.asList((String[]) message).toString());
		}
	}

	private static void send(IOLockHandler handler, Client from, String command, String lock) {
		handler.messageReceived(new ServerMessageEvent(new String[] { command, lock }, from));
	}

	@Test
	public void aQueuedRequestWaitsUntilTheHolderDiscardsOrLeaves() {
		IOLockHandler handler = new IOLockHandler();
		final List<String> revoked = new ArrayList<String>();
		handler.addListener(new IOLockListener() {
			public void lockRequested(String lockID, InterfaceToClient client) {
			}

			public void lockGranted(String lockID, InterfaceToClient client) {
			}

			public void lockRevoked(String lockID, InterfaceToClient client) {
				revoked.add(lockID);
			}
		});
		// With one lock allowed, b's request for y has to wait while a holds x.
		handler.setMaxIOLocks(1);
		Client a = new Client(), b = new Client();
		send(handler, a, "REQUEST_LOCK", "x");
		send(handler, b, "REQUEST_LOCK", "y");
		assertEquals(List.of("[GRANT_LOCK, x]"), a.granted);
		assertEquals(List.of(), b.granted);

		// b does not hold x, so its discard frees nothing and y stays queued.
		send(handler, b, "DISCARD_LOCK", "x");
		assertEquals(List.of(), b.granted);
		send(handler, a, "DISCARD_LOCK", "x");
		assertEquals(List.of("[GRANT_LOCK, y]"), b.granted);

		handler.clientDisconnected(b);
		// Revocations come in order: x when a discarded it, then y when its holder b left.
		assertEquals(List.of("x", "y"), revoked);
	}

	@Test
	public void aLockIdHasOneHolderAndALeaverGivesUpWhatItWaitsFor() {
		IOLockHandler handler = new IOLockHandler();
		Client a = new Client(), b = new Client(), c = new Client();
		send(handler, a, "REQUEST_LOCK", "x");
		send(handler, b, "REQUEST_LOCK", "x");
		send(handler, c, "REQUEST_LOCK", "x");
		// Only the first requester gets x; b and c queue for it.
		assertEquals(List.of("[GRANT_LOCK, x]"), a.granted);
		assertEquals(List.of(), b.granted);

		handler.clientDisconnected(b);
		handler.clientDisconnected(a);
		assertEquals(List.of(), b.granted);
		// b left while still waiting, so a's leaving passes x to c.
		assertEquals(List.of("[GRANT_LOCK, x]"), c.granted);
	}
}
