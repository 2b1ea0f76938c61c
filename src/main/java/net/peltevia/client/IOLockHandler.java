package net.peltevia.client;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.tcp.client.ClientMessageEvent;
import net.tcp.client.ClientMessageListener;
import net.tcp.client.InterfaceToServer;

/**
 * An implementation of the ClientMessageListener interface,
 *         responsible for handling IOLock requests on a client.
 */
public class IOLockHandler implements ClientMessageListener {

    // written by the network thread and read by the waiting caller
    private ConcurrentHashMap<String, Boolean> ioLocks = new ConcurrentHashMap<>();
    private InterfaceToServer client;

    /**
     * This constructor fills the field <code>client</code> with the given client.
     *
     * @param client The connection to the server.
     */
    public IOLockHandler(InterfaceToServer client) {
        this.client = client;
    }

    /**
     * Specified in the ClientMessageListener interface.
     * This method receives the IOLocks from the server, and flags them as granted.
     */
    @Override
    public void messageReceived(ClientMessageEvent e) {
        if (e.getMessage() instanceof String[]) {
            String[] msg = (String[]) e.getMessage();

            if (msg[0].equals("GRANT_LOCK")) {
                ioLocks.put(msg[1], true);
            }
        }
    }

    /**
     * This method requests a lock from the server, waits for the lock, runs the given runnable,
     * and then revokes the lock. IO functions (such as reading from an InputStream or
     * writing to an OutputStream) can be issued using this method. This method is basically a
     * shortcut for:
     * IOLock = client.requestIOLock();
     * runnable.run();
     * client.revokeIOLock(IOLock);
     *
     * @param r The runnable to be run while an IOLock is allocated.
     */
    public void runWithIOLock(Runnable r) {
        String iolock = requestIOLock();
        Logger.log("got IOLock, running Runnable (" + iolock + ")");
        try {
            r.run();
        } catch (Exception e) {
            Logger.err(e);
            Logger.err("IO-locked runnable crashed. Client is terminating.");
            client.quit();
        }
        Logger.log("done running Runnable.");

        revokeIOLock(iolock);

    }

    /**
     * This method generates a new lockID, sends a request for it to the server and waits until the server grants it.
     *
     * @return The granted lockID.
     */
    public String requestIOLock() {
        String id = UUID.randomUUID().toString();
        ioLocks.put(id, false);

        Logger.log("requesting IOLock (" + id + ")");
        client.send(new String[]{"REQUEST_LOCK", id});
        Logger.log("request sent, waiting for confirmation");

        while (!ioLocks.get(id)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.log("got IOLock (" + id + ")");

        return id;
    }

    /**
     * This method sends a signal to the server to discard a lockID, and then removes it from the client's locks too.
     *
     * @param ioLock The lock to be removed.
     */
    public void revokeIOLock(String ioLock) {
        Logger.log("Revoking IOLock " + ioLock);
        client.send(new String[]{"DISCARD_LOCK", ioLock});
        ioLocks.remove(ioLock);
        Logger.log("done revoking lock. (" + ioLock + ")");
    }
}
