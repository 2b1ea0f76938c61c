/*
 * Gives callers blocking reads and writes of keyed values held in a database on the server. Each
 * call sends a request over the shared connection, then polls every 100 ms until messageReceived
 * stores the reply in a volatile field. Every request holds one mutex, so at most one is awaited
 * at a time and any reply can be taken as its answer. Server-side SQL failures arrive as
 * SQLException objects and are rethrown to the caller.
 */
package net.peltevia.client;

import java.io.Serializable;
import java.sql.SQLException;

import net.peltevia.server.DBHandler.DataResponseContainer;
import net.peltevia.server.DBHandler.SetValueContainer;
import net.tcp.client.ClientMessageEvent;
import net.tcp.client.ClientMessageListener;
import net.tcp.client.InterfaceToServer;

public class DBHandler implements ClientMessageListener {

    /**
     * These codes index cmds, so they must stay 0 to 3 and match its order.
     */
    private static final int TYPE_STRING = 0, TYPE_INT = 1, TYPE_DOUBLE = 2, TYPE_OBJECT = 3;
    private static final String[] cmds = {"GET_STRING_VALUES", "GET_INT_VALUES", "GET_DOUBLE_VALUES", "GET_OBJECT_VALUES"};

    // set by the network thread while a caller waits for them
    private volatile Serializable writeResponse = null;
    private volatile DataResponseContainer response = null;
    private InterfaceToServer client;

    /**
     * Serialises all reads and writes made through this handler.
     */
    private final Object mutex = new Object();

    /**
     * This constructor fills the field <code>client</code> with the given client.
     * @param client The connection to the server.
     */
    public DBHandler(InterfaceToServer client) {
        this.client = client;
    }

    /**
     * Specified in the ClientMessageListener interface.
     */
    @Override
    public void messageReceived(ClientMessageEvent e) {
        // A read reply is stored whatever its payload; the payload is only inspected here for
        // debug logging.
        if (e.getMessage() instanceof DataResponseContainer) { // Requested values
            Serializable payload = ((DataResponseContainer) e.getMessage()).payload;

            Logger.log("Data Response Container received");
            response = (DataResponseContainer) e.getMessage();

            if (payload instanceof String[]) {
                Logger.log("debug: String[" + ((String[]) payload).length + "]");
                for (String s : (String[]) payload) {
                    Logger.log("debug > " + s);
                }
            } else {
                Logger.log("debug > " + payload);
            }
        } else if (e.getMessage().equals("SET_VALUE_OK")) { // OK Setting value
            writeResponse = e.getMessage();
        } else if (e.getMessage() instanceof SQLException) {
            writeResponse = e.getMessage();
        }
    }

    /**
     * The insert flag selects insert (true) or update (false); int and double arguments are boxed
     * to Serializable wrappers by the callers.
     */
    private void genericWrite(String key, Serializable value, boolean insert) throws SQLException {
        synchronized (mutex) {
            SetValueContainer container = new SetValueContainer(key, value, insert);

            // Cleared before sending so a reply left from an earlier write cannot end this wait.
            writeResponse = null;

            client.send(container);

            // No time limit; an interrupt is printed and the wait goes on.
            while (writeResponse == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Any reply but the OK string is taken as the server's SQLException, logged with its
            // arguments and rethrown.
            if (!writeResponse.equals("SET_VALUE_OK")) {
                Logger.err("An Exception occurred on the server trying to write to the db (key=" + key + ", value=" + value + ", insert=" + insert + "); terminating.");
                Logger.err((Exception) writeResponse);
                throw (SQLException) writeResponse;
            }
        }
    }

    public void insertStringValue(String key, String value) throws SQLException {
        genericWrite(key, value, true);
    }

    public void insertIntValue(String key, int value) throws SQLException {
        genericWrite(key, value, true);
    }

    public void insertDoubleValue(String key, double value) throws SQLException {
        genericWrite(key, value, true);

    }

    public void insertObjectValue(String key, Serializable value) throws SQLException {
        genericWrite(key, value, true);
    }

    public void updateStringValue(String key, String value) throws SQLException {
        genericWrite(key, value, false);
    }

    public void updateIntValue(String key, int value) throws SQLException {
        genericWrite(key, value, false);
    }

    public void updateDoubleValue(String key, double value) throws SQLException {
        genericWrite(key, value, false);
    }

    public void updateObjectValue(String key, Serializable value) throws SQLException {
        genericWrite(key, value, false);
    }

    /**
     * Sends {command, key} with the command taken from cmds by type. An array payload is returned,
     * an SQLException payload is thrown, and anything else is logged and yields null.
     */
    private Serializable genericGetValues(String key, int type) throws SQLException {
        synchronized (mutex) {
            response = null;

            client.send(new String[]{cmds[type], key});

            while (response == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (response.payload.getClass().isArray()) {
                return (Serializable) response.payload;
            } else if (response.payload instanceof SQLException) {
                throw (SQLException) response.payload;
            } else {
                Logger.err("Invalid response type");
            }
            return null;
        }
    }

    public String[] getStringValues(String key) throws SQLException {
        return (String[]) genericGetValues(key, TYPE_STRING);
    }

    public int[] getIntValues(String key) throws SQLException {
        // The payload must be exactly a primitive int[], not Integer[], or this cast throws
        // ClassCastException; the same holds for double[] below.
        return (int[]) genericGetValues(key, TYPE_INT);
    }

    public double[] getDoubleValues(String key) throws SQLException {
        return (double[]) genericGetValues(key, TYPE_DOUBLE);
    }

    public Object[] getObjectValues(String key) throws SQLException {
        return (Object[]) genericGetValues(key, TYPE_OBJECT);
    }
}
