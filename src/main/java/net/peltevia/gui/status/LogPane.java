package net.peltevia.gui.status;

import java.util.HashMap;

import javax.swing.JTabbedPane;

import net.peltevia.server.GridServer;
import net.tcp.server.InterfaceToClient;
import net.tcp.server.ServerConnectionListener;
import net.tcp.server.TCPServer;

/**
 * A Pane for displaying the current log/errors. It links to all clients' logs, so
 * each client's log can be attached to a new tab. There is a universal tab for
 * errors (everything red), which is always running, and there is a tab for the
 * server's log.
 * 
 */
public class LogPane extends JTabbedPane {
    
    private GridServer server;
    
    private HashMap<TCPServer.ClientThread,LogTextPane> logs = new HashMap<TCPServer.ClientThread, LogTextPane>();
    
    private ServerLogTextPane serverLog;
    private AllErrorsLogTextPane errorLog;

    public LogPane(final GridServer server) {
        this.server = server;
        serverLog = new ServerLogTextPane(server);
        errorLog = new AllErrorsLogTextPane(server);
        // The Server and Errors tabs are always at index 0 and 1. Client tabs are appended as
        // clients connect.
        addTab("Server", serverLog);
        addTab("Errors", errorLog);
        server.addListener(new ServerConnectionListener() {

            // The tab and map entry stay after a disconnect, so the client's log remains readable.
            @Override
            public void clientDisconnected(InterfaceToClient client) {
                
            }

            @Override
            public void clientConnected(InterfaceToClient client) {
                // Because of the cast, a connection that is not a TCPServer.ClientThread throws
                // ClassCastException.
                LogTextPane ltp = new ClientLogTextPane(server, (TCPServer.ClientThread)client);
                logs .put((TCPServer.ClientThread) client, ltp);
                addTab("Client " + client.getClientId(), ltp);
            }
        });
    }
    

    public void select(TCPServer.ClientThread client) {
        // A client without a tab yields null here, and setSelectedComponent then throws
        // IllegalArgumentException.
        setSelectedComponent(logs.get(client));
    }
    
    public void select(GridServer gridServer) {
        // The argument is not used, since there is a single server tab.
        setSelectedComponent(serverLog);        
    }
    
    
}
